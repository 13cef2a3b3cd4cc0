// Starts and stops every replacement server on this machine's loopback address, on the ports of
// src/main/assets/server.properties: the backend with the paper archive and H5 pages (18080, also
// the live backend), the object store (18081), the vision service (18082) and the monitoring socket
// (18083). Tests call Servers.start()/stop(); the README's start command runs main().
package com.aldetia.stubs;

import com.google.gson.JsonObject;

public final class Servers {
    public static final String HOST = "127.0.0.1";
    public static final int BACKEND_PORT = 18080;
    public static final int OSS_PORT = 18081;
    public static final int VISION_PORT = 18082;
    public static final int SOCKET_PORT = 18083;

    public static final String BACKEND_URL = "http://" + HOST + ":" + BACKEND_PORT;
    public static final String OSS_URL = "http://" + HOST + ":" + OSS_PORT;
    public static final String VISION_URL = "http://" + HOST + ":" + VISION_PORT;
    public static final String SOCKET_URL = "ws://" + HOST + ":" + SOCKET_PORT;

    private static final String RUNNING = "com.aldetia.stubs.running";

    private static BackendState state;
    private static Backend backend;
    private static ObjectStoreServer objectStore;
    private static VisionServer vision;
    private static MonitorSocketServer socket;

    private Servers() {
    }

    /** Starts all replacements with a fresh state from the seed; a running set is stopped first. */
    public static synchronized void start() {
        stop();
        // Robolectric loads this class once per sandbox: stop a set started from another class loader too
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof AutoCloseable) {
            try {
                ((AutoCloseable) other).close();
            } catch (Exception ignored) {
            }
        }
        try {
            JsonObject seed = BackendState.loadSeed();
            state = new BackendState(seed, BACKEND_URL, OSS_URL, VISION_URL);
            // each one started as soon as it is bound: a bound HttpServer that never ran keeps its port after stop()
            backend = new Backend(state, BACKEND_PORT);
            backend.start();
            objectStore = new ObjectStoreServer(BackendState.str(BackendState.obj(state.seed, "oss"), "bucket", "artplatform"), OSS_PORT);
            objectStore.start();
            vision = new VisionServer(state, VISION_PORT);
            vision.start();
            socket = new MonitorSocketServer(SOCKET_PORT);
            socket.startAndWait();
            System.getProperties().put(RUNNING, (AutoCloseable) Servers::stop);
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("replacement servers could not start: " + e, e);
        }
    }

    /** Stops whatever is running. */
    public static synchronized void stop() {
        if (backend != null) {
            backend.stop();
        }
        if (objectStore != null) {
            objectStore.stop();
        }
        if (vision != null) {
            vision.stop();
        }
        if (socket != null) {
            try {
                socket.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        backend = null;
        objectStore = null;
        vision = null;
        socket = null;
        state = null;
    }

    public static synchronized boolean running() {
        return backend != null;
    }

    /** Backend data: accounts, SMS codes, sign-ups, saved papers, events, ... */
    public static synchronized BackendState backend() {
        return require(state);
    }

    /** Backend HTTP side (request log). */
    public static synchronized Backend backendServer() {
        return require(backend);
    }

    public static synchronized ObjectStoreServer objectStore() {
        return require(objectStore);
    }

    public static synchronized VisionServer vision() {
        return require(vision);
    }

    public static synchronized MonitorSocketServer socket() {
        return require(socket);
    }

    private static <T> T require(T t) {
        if (t == null) {
            throw new IllegalStateException("Servers.start() first");
        }
        return t;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Servers::stop));
        System.out.println("replacement servers running:");
        System.out.println("  backend, paper archive, H5 pages  " + BACKEND_URL + "/");
        System.out.println("  object store (bucket " + BackendState.str(BackendState.obj(state.seed, "oss"), "bucket", "artplatform")
                + ")  " + OSS_URL + "  files in " + objectStore.root());
        System.out.println("  vision service                    " + VISION_URL + "/");
        System.out.println("  monitoring socket                 " + SOCKET_URL + "/");
        System.out.println("Ctrl-C stops them.");
        Thread.currentThread().join();
    }
}
