/*
 * Runs UpdateWorker against a local HTTP server that serves files from a temporary site folder,
 * installing into a separate folder. Each test writes pack zips and a manifest listing them with
 * hash, size and dependencies, runs the worker on the test thread, and checks the installed files,
 * the record read back through Install, the error text and the requests made. The cases are a
 * fresh install followed by an update with nothing to fetch, a pack whose bytes no longer match
 * its hash, an unreachable server, and a bad pack id.
 */
package com.prinonex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UpdateWorkerTest {

    @TempDir
    File dir;

    private File site;
    private File folder;
    private HttpServer server;
    /**
     * Request paths in arrival order; a CopyOnWriteArrayList because the server handler adds from
     * its own thread while the test thread reads and clears it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        site = new File(dir, "site");
        site.mkdirs();
        folder = new File(dir, "install");
        // Port 0 lets the system choose a free port, which update() reads back through getAddress;
        // binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Cutting the leading slash maps a path such as /engine.zip to engine.zip inside site.
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            File file = new File(site, name);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file answers 404; a length of -1 tells HttpServer no body follows, since 0
            // would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private UpdateWorker update(String url) throws Exception {
        UpdateWorker worker = new UpdateWorker(url, folder);
        // Calling run and then get keeps the whole update on the test thread, so the assertions
        // only see a finished worker.
        worker.run();
        worker.get();
        return worker;
    }

    private UpdateWorker update() throws Exception {
        return update("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void writeManifest(String... entries) throws IOException {
        // Every manifest names revision r1, which the fresh-install test expects to find in the
        // record.
        String json = "{\"revision\":\"r1\",\"packs\":[" + String.join(",", entries) + "]}";
        Files.write(new File(site, UpdateWorker.MANIFEST).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The manifest entry for a zip in the site folder. */
    private String entry(String id, String depends) throws IOException {
        // depends is pasted raw into the JSON array, so callers pass quoted ids or an empty
        // string; the hash and size come from the zip as it is now, so the zip must be written
        // before its entry.
        File zip = new File(site, id + ".zip");
        return "{\"id\":\"" + id + "\",\"file\":\"" + zip.getName() + "\",\"sha256\":\""
            + FileUtils.sha256(zip) + "\",\"size\":" + zip.length() + ",\"depends\":[" + depends + "]}";
    }

    private void writeEngine() throws IOException {
        InstallTest.zip(new File(site, "engine.zip"), "bin/game.jar", "jar", "assets/a.txt", "a");
    }

    @Test
    void freshInstallThenNothingToDownload() throws Exception {
        writeEngine();
        InstallTest.zip(new File(site, "alpha.zip"), "worlds/alpha/world.config", "w",
            "worlds/alpha/launcher/launcher.json", "{\"title\":\"Alpha\"}");
        writeManifest(entry("engine", ""), entry("alpha", "\"engine\""));

        UpdateWorker first = update();

        assertNull(first.getError());
        // Both packs are new to the empty install folder, so two updates are counted.
        assertEquals(2, first.getUpdatedCount());
        assertTrue(new File(folder, "bin/game.jar").isFile());
        assertTrue(new File(folder, "worlds/alpha/world.config").isFile());
        Install install = new Install(folder);
        assertEquals("r1", install.getRevision());
        assertEquals(FileUtils.sha256(new File(site, "engine.zip")), install.getSha256("engine"));
        assertEquals(FileUtils.sha256(new File(site, "alpha.zip")), install.getSha256("alpha"));
        assertEquals("Alpha", install.getGames().get(0).getTitle());

        // The second run finds every hash already recorded, so the manifest is expected to be the
        // only request and no pack is fetched again.
        requests.clear();
        UpdateWorker second = update();

        assertNull(second.getError());
        assertEquals(0, second.getUpdatedCount());
        assertEquals(List.of(UpdateWorker.MANIFEST), requests);
    }

    @Test
    void aPackThatDoesNotMatchItsHashIsRefused() throws Exception {
        writeEngine();
        writeManifest(entry("engine", ""));
        File zip = new File(site, "engine.zip");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The manifest was written first, so its hash is of the intact zip; flipping the low bit
        // of the last byte makes the served file differ from it while its size stays the same.
        bytes[bytes.length - 1] ^= 1;
        Files.write(zip.toPath(), bytes);

        UpdateWorker worker = update();

        assertTrue(worker.getError().contains("damaged"), worker.getError());
        assertNull(new Install(folder).getSha256("engine"));
        assertFalse(new File(folder, "assets").exists());
        // Nothing of the refused pack may remain: no record entry, no assets folder and no
        // .download folder in the install folder.
        assertFalse(new File(folder, ".download").exists());
    }

    @Test
    void anUnreachableServerIsOffline() throws Exception {
        int port;
        // A socket bound to a system-chosen port and closed at once leaves a port with nothing
        // listening, so the worker's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }

        UpdateWorker worker = update("http://127.0.0.1:" + port + "/");

        assertTrue(worker.isOffline());
        assertNotNull(worker.getError());
    }

    @Test
    void aBadPackEntryIsAnError() throws Exception {
        writeEngine();
        // The replace matches only the quoted id value, since the file name engine.zip has its
        // quote after .zip, so the id becomes ../engine while the file still downloads.
        writeManifest(entry("engine", "").replace("\"engine\"", "\"../engine\""));

        UpdateWorker worker = update();

        // The server answered, so the failure counts as an error but not as being offline.
        assertFalse(worker.isOffline());
        assertTrue(worker.getError().contains("bad pack"), worker.getError());
        assertNull(new Install(folder).getSha256("engine"));
    }
}
