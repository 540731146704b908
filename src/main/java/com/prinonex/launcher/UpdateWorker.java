package com.prinonex.launcher;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.SwingWorker;

/**
 * Downloads whatever parts of the games are missing or out of date, in the background,
 * while the launcher window stays open with a progress bar.
 *
 * Only changed parts are fetched. Each part's expected hash comes from a manifest.json that's
 * downloaded the same way as everything else, so an unchanged part is recognised and skipped
 * without its archive being touched.
 *
 * Everything slow happens in doInBackground(); the window is told about the status and
 * progress through property changes.
 */
public class UpdateWorker extends SwingWorker<Object, Object> {

    /** The property fired when the status text changes. */
    public static final String STATUS_PROPERTY = "status";

    /** What the update server is asked for first. */
    public static final String MANIFEST = "manifest.json";

    /** One updatable part of an install. */
    private static final class Pack {
        String   id;
        String   file;
        String   sha256;
        long     size;
        List<String> depends;
    }

    private final String _updateUrl;
    private final File _installFolder;

    private String _status = "";

    /** Why the update failed, for a person to read. Null when it didn't. */
    private String _error;

    private boolean _offline;
    private int _updated;
    private String _latestLauncher;

    public UpdateWorker(String updateUrl, File installFolder) {
        _updateUrl = updateUrl.endsWith("/") ? updateUrl : updateUrl + "/";
        _installFolder = installFolder;
    }

    public String getError() { return _error; }
    public boolean isOffline() { return _offline; }
    public int getUpdatedCount() { return _updated; }
    public String getLatestLauncher() { return _latestLauncher; }

    @Override
    protected Object doInBackground() throws Exception {
        try {
            performUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            // Some exceptions carry no message, so toString() keeps the error from being null.
            _error = e.getMessage() != null ? e.getMessage() : e.toString();
            // A certificate failure gets an explanation of the likely cause.
            if (isCertificateProblem(e)) {
                _error = "The secure connection to the update server wasn't trusted on this "
                        + "computer. A company network that inspects traffic (a proxy such as "
                        + "Zscaler) does this: try another network, or ask IT. (" + _error + ")";
            }
        }
        return null;
    }

    /** True when anywhere down the cause chain a certificate failed to validate. */
    private static boolean isCertificateProblem(Throwable e) {
        Throwable t = e;
        // The whole cause chain is checked because the handshake failure is often wrapped inside a
        // plain IOException.
        while (t != null) {
            if (t instanceof SSLHandshakeException
                    || t instanceof CertificateException
                    || t instanceof CertPathBuilderException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    private void printMessage(String message) {
        System.out.println(message);
    }

    private void setStatus(String status) {
        printMessage(status);
        String oldStatus = _status;
        _status = status;
        // SwingWorker delivers this to listeners on the event thread. No event fires when the new
        // status equals the old one.
        firePropertyChange(STATUS_PROPERTY, oldStatus, status);
    }

    private void performUpdate() throws IOException {
        _installFolder.mkdirs();
        Install install = new Install(_installFolder);

        // ---- What does the server have, and what's already here? ----

        setStatus("Checking for updates");
        String manifestJson;
        try {
            manifestJson = FileUtils.downloadString(_updateUrl + MANIFEST);
        } catch (IOException e) {
            // The update server couldn't be reached.
            _offline = true;
            // Rethrown so doInBackground records the error. The offline flag tells the window it
            // was a connection failure.
            throw e;
        }
        Map<String, Object> manifest = Json.parseObject(manifestJson);
        String revision = Json.getString(manifest, "revision", "");
        _latestLauncher = Json.getString(manifest, "launcher", null);

        List<Pack> packs = readPacks(manifest);
        List<Pack> stale = new ArrayList<Pack>();
        long totalBytes = 0;
        for (Pack pack : packs) {
            // A part is stale when its installed hash differs from the manifest's.
            if (!pack.sha256.equals(install.getSha256(pack.id))) {
                stale.add(pack);
                totalBytes += pack.size;
            }
        }
        // When nothing is stale, no download folder is created.
        if (stale.isEmpty()) {
            // Everything matches; only the recorded revision may need updating.
            if (!revision.equals(install.getRevision())) install.setRevision(revision);
            setStatus("Everything is up to date");
            return;
        }

        // ---- Download each stale part, verify it, install it ----

        File downloadFolder = new File(_installFolder, ".download");
        downloadFolder.mkdirs();
        setProgress(0);
        // Never divide by zero.
        final long totalBytesPlanned = Math.max(1, totalBytes);
        long doneBytes = 0;
        try {
            for (int i = 0; i < stale.size(); i++) {
                Pack pack = stale.get(i);
                // Captured as a final copy for the observer, since doneBytes changes on each pass.
                final long base = doneBytes;
                String what = describe(install, pack.id);
                String counter = stale.size() > 1 ? " (" + (i + 1) + " of " + stale.size() + ")" : "";
                setStatus("Downloading " + what + counter);

                File archive = new File(downloadFolder, pack.file);
                FileUtils.downloadFile(_updateUrl + pack.file, archive,
                        new FileUtils.IDownloadFileObserver() {
                            @Override
                            public void onProgress(long currentBytes, long fileBytes) {
                                // E.g. with base 40 MB, 10 MB received and 100 MB planned, this
                                // gives 50. The clamp keeps it within setProgress's 0 to 100 if
                                // more bytes arrive than the manifest stated.
                                setProgress((int) Math.min(100, 100 * (base + currentBytes) / totalBytesPlanned));
                            }
                        });

                // Reject a truncated or corrupted download.
                if (archive.length() != pack.size || !pack.sha256.equals(FileUtils.sha256(archive))) {
                    throw new IOException("The download of " + pack.file + " was damaged. "
                            + "Try again later.");
                }

                setStatus("Installing " + what + counter);
                install.installPack(pack.id, archive, pack.sha256, pack.file, pack.depends, revision);
                archive.delete(); // Nothing needs the archive any more.

                doneBytes += pack.size;
                _updated++;
            }
            // Only reached once every stale part has installed, so a failure partway leaves the
            // previous revision recorded.
            install.setRevision(revision);
            setProgress(100);
            setStatus(_updated == 1 ? "Updated 1 part of the games"
                    : "Updated " + _updated + " parts of the games");
        } finally {
            // Runs on failure too, so no partial archive is left behind.
            FileUtils.recursiveDelete(downloadFolder);
        }
    }

    /**
     * Reads and validates the manifest's list of packs.
     */
    private static List<Pack> readPacks(Map<String, Object> manifest) throws IOException {
        List<Pack> packs = new ArrayList<Pack>();
        Set<String> seenIds = new HashSet<String>();
        Object raw = manifest.get("packs");
        // An empty list is accepted and makes everything count as up to date.
        if (!(raw instanceof List)) throw new IOException("The update server's " + MANIFEST + " lists no packs");
        for (Object value : (List<?>) raw) {
            if (!(value instanceof Map)) throw new IOException("The update server's " + MANIFEST + " is damaged");
            Map entry = (Map) value;
            Pack pack = new Pack();
            pack.id = Json.getString(entry, "id", null);
            pack.file = Json.getString(entry, "file", null);
            // The manifest's hash is lowercased before it is compared.
            pack.sha256 = Json.getString(entry, "sha256", "").toLowerCase();
            // A missing size falls back to -1 so the size check below rejects it. Fractional
            // values are truncated.
            pack.size = (long) Json.getNumber(entry, "size", -1.0);
            pack.depends = Json.getStrings(entry, "depends");
            // Reject anything that isn't a well-formed pack entry.
            if (!Install.isValidId(pack.id) || !seenIds.add(pack.id)
                    || pack.file == null || !pack.file.matches("[A-Za-z0-9._-]+")
                    || pack.sha256.length() != 64 || pack.size < 0) {
                throw new IOException("The update server's " + MANIFEST + " has a bad pack: " + entry);
            }
            packs.add(pack);
        }
        return packs;
    }

    /** A readable name for a part, for the status line. */
    private static String describe(Install install, String id) {
        // Two fixed ids get fixed names. Any other part uses its installed title, or its id when
        // there is none.
        if (id.equals(Install.ENGINE)) return "the engine";
        if (id.equals("common")) return "the shared files";
        String title = install.getTitle(id);
        return title != null ? title : id;
    }
}
