// Host stand-in: the host's part of a game session, the example of README's start command.
package dev.ralnomex.host;

/** Starts the mod, runs a few generation and save steps through it, then stops the server so its reports print. */
public final class Example {
    private Example() {}

    public static void main(String[] args) {
        Host.startMods();
        System.out.println("[host] mods started");
        ExampleSurface.run();
        ExampleHelpers.run();
        ExampleChunkSave.run();
        ExampleClimate.run();
        System.out.println("[host] stopping the server");
        Host.stopServer();
    }
}
