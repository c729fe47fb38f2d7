/*
 * STAND-IN for the chat service (not the real service): starts the chat server stand-in and the
 * HTTP API server stand-in on this machine, sharing one ServerState.
 * Usage: java @target/console.args com.taldelor.server.StandInServers [chatPort] [httpPort] [keyword...]
 * (the keywords are the list that Sync hands the clients for their filter)
 */
package com.taldelor.server;

public final class StandInServers {
    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        int chatPort = args.length > 0 ? Integer.parseInt(args[0]) : 6310;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 6311;
        ServerState state = new ServerState();
        for (int i = 2; i < args.length; i++)
            state.keywords.add(args[i]);
        new ChatServer(state).start(chatPort);
        new ApiServer(state).start(httpPort);
        System.out.println("stand-in servers: chat 127.0.0.1:" + chatPort + ", http 127.0.0.1:" + httpPort);
        Thread.currentThread().join();
    }
}
