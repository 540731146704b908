// A stand-in for the Jonia game, an outside program that isn't rebuilt here. It is not a game: it
// prints that it is the stand-in, the world it was given with that world's world.config, and its
// other arguments, then exits. stubs/update-server/serve.sh puts it into the engine pack's bin/.
package com.prinonex.jonia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Application {

    private static final String WORLD_OPTION = "--world=";

    public static void main(String[] args) throws IOException {
        System.out.println("Jonia game stand-in: this is not the game.");
        List<String> others = new ArrayList<>();
        for (String arg : args) {
            if (!arg.startsWith(WORLD_OPTION)) {
                others.add(arg);
                continue;
            }
            // The world is relative to the working directory, the install folder.
            Path config = Paths.get(arg.substring(WORLD_OPTION.length()), "world.config");
            System.out.println("World: " + config.getParent());
            System.out.println(config + ":");
            System.out.print(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        }
        System.out.println("Other arguments: " + others);
    }
}
