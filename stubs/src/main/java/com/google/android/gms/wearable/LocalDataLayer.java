// Stand-in for the Wear data layer service behind play-services-wearable (not public API). The phone
// app and the watch app are separate programs; each is a node whose id comes from the system property
// "gms.wearable.node" (default "watch" on a device with the watch feature, else "phone"). They meet in
// a shared folder named by the system property "gms.wearable.dir" (default <java.io.tmpdir>/gms-wearable):
//   nodes/<id>.node        a node's presence (kept fresh while its process runs) and its capabilities
//                          (the app's string-array resource android_wear_capabilities)
//   items/<origin>/<path>  data items, URI wear://<origin><path>
//   inbox/<id>/*.evt       messages and data changes waiting for node <id>
// A daemon thread per process reads the inbox and watches the other nodes: it calls the listeners added
// through DataApi/MessageApi/NodeApi/CapabilityApi on the main looper, and the app's
// WearableListenerService (the one declared in its manifest) on its own thread.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class LocalDataLayer implements DataApi, MessageApi, NodeApi, CapabilityApi {
    static final LocalDataLayer INSTANCE = new LocalDataLayer();

    private static final String TAG = "WearableStandIn";
    private static final int KIND_MESSAGE = 1;
    private static final int KIND_DATA_CHANGED = 2;
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    private static final long POLL_MILLIS = 200;
    /**
     * A node counts as present while its node file was changed within the last 5000 ms. Each
     * poller touches its own file every 200 ms, so a process killed before its shutdown hook runs
     * still looks connected for up to 5 s.
     */
    private static final long STALE_MILLIS = 5000;
    private static final Status SUCCESS = new Status(0);

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private Context context;
    private File base;
    private String localId;
    private WearableListenerService service;
    private Set<String> peers = new HashSet<>();
    private int sequence;

    private LocalDataLayer() {
    }

    // ---- node start and presence

    private synchronized void start(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (context != app) {
            // a new application (e.g. the next test): listeners and the service of the old one are dropped
            registrations.clear();
            if (service != null && (service.getBaseContext() == null || service.getApplicationContext() != app)) {
                service = null;
            }
            context = app;
            writeNodeFile();
        }
        // The folder, node id, shutdown hook and poller are set up once per process, so the two
        // system properties are read only on the first start. A later application context only
        // resets the listeners and rewrites the node file above.
        if (base != null) {
            return;
        }
        base = new File(System.getProperty("gms.wearable.dir", new File(System.getProperty("java.io.tmpdir"), "gms-wearable").getPath()));
        localId = System.getProperty("gms.wearable.node",
                app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH) ? "watch" : "phone");
        new File(base, "inbox/" + localId).mkdirs();
        writeNodeFile();
        peers = presentNodes(false);
        final File nodeFile = nodeFile(localId);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                nodeFile.delete();
            }
        });
        Thread poller = new Thread("wearable-data-layer") {
            @Override
            public void run() {
                while (true) {
                    try {
                        poll();
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        Log.e(TAG, "data layer poll failed", t);
                    }
                }
            }
        };
        poller.setDaemon(true);
        poller.start();
    }

    private void start(GoogleApiClient client) {
        start(client.getContext());
    }

    private void writeNodeFile() {
        if (base == null) {
            return;
        }
        String[] capabilities = new String[0];
        int res = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        if (res != 0) {
            capabilities = context.getResources().getStringArray(res);
        }
        Properties p = new Properties();
        p.setProperty("capabilities", String.join(",", capabilities));
        File file = nodeFile(localId);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
        }
        tmp.renameTo(file);
    }

    private File nodeFile(String id) {
        return new File(base, "nodes/" + id + ".node");
    }

    /** Ids of the nodes whose process runs now; with or without this node. */
    private Set<String> presentNodes(boolean withSelf) {
        Set<String> ids = new HashSet<>();
        File[] files = new File(base, "nodes").listFiles();
        long now = System.currentTimeMillis();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".node") && now - f.lastModified() <= STALE_MILLIS) {
                    String id = name.substring(0, name.length() - ".node".length());
                    if (withSelf || !id.equals(localId)) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /** Every node that ever joined the folder (each has an inbox), except this one. */
    private List<String> knownPeers() {
        List<String> ids = new ArrayList<>();
        String[] names = new File(base, "inbox").list();
        if (names != null) {
            for (String id : names) {
                if (!id.equals(localId)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private Set<Node> nodesWithCapability(String capability) {
        Set<Node> nodes = new HashSet<>();
        for (String id : presentNodes(true)) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(nodeFile(id))) {
                p.load(in);
            } catch (IOException e) {
                continue;
            }
            if (Arrays.asList(p.getProperty("capabilities", "").split(",")).contains(capability)) {
                nodes.add(new LocalNode(id));
            }
        }
        return nodes;
    }

    // ---- the poller

    private void poll() throws IOException {
        if (!nodeFile(localId).setLastModified(System.currentTimeMillis())) {
            writeNodeFile();
        }
        File[] events = new File(base, "inbox/" + localId).listFiles();
        if (events != null) {
            // Event names are a zero-padded 13-digit millisecond time, the sender id and that
            // sender's counter. Sorting by name therefore normally replays one sender's events in
            // the order it sent them.
            Arrays.sort(events);
            for (File f : events) {
                if (f.getName().endsWith(".evt")) {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    f.delete();
                    deliver(bytes);
                }
            }
        }
        Set<String> now = presentNodes(false);
        Set<String> before;
        synchronized (this) {
            before = peers;
            peers = now;
        }
        for (String id : now) {
            if (!before.contains(id)) {
                peerChanged(new LocalNode(id), true);
            }
        }
        for (String id : before) {
            if (!now.contains(id)) {
                peerChanged(new LocalNode(id), false);
            }
        }
        if (!now.equals(before)) {
            final List<Node> nodes = new ArrayList<>();
            for (String id : now) {
                nodes.add(new LocalNode(id));
            }
            WearableListenerService s = service();
            if (s != null) {
                s.onConnectedNodes(nodes);
            }
        }
        // A capability listener fires only when the set of present nodes with its capability
        // differs from the set seen at registration or at its last call. It also fires only while
        // its client is connected.
        for (final Registration r : registrations) {
            if (r.capability != null && r.client.isConnected()) {
                final Set<Node> nodes = nodesWithCapability(r.capability);
                if (!nodes.equals(r.lastNodes)) {
                    r.lastNodes = nodes;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            ((CapabilityListener) r.listener).onCapabilityChanged(new LocalCapabilityInfo(r.capability, nodes));
                        }
                    });
                }
            }
        }
    }

    private void peerChanged(final Node node, final boolean connected) {
        for (final Registration r : registrations) {
            if (r.kind == NodeListener.class && r.client.isConnected()) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            ((NodeListener) r.listener).onPeerConnected(node);
                        } else {
                            ((NodeListener) r.listener).onPeerDisconnected(node);
                        }
                    }
                });
            }
        }
        WearableListenerService s = service();
        if (s != null) {
            if (connected) {
                s.onPeerConnected(node);
            } else {
                s.onPeerDisconnected(node);
            }
        }
    }

    private void deliver(byte[] event) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(event));
        int kind = in.readInt();
        String source = in.readUTF();
        String path = in.readUTF();
        int n = in.readInt();
        byte[] data = null;
        if (n >= 0) {
            data = new byte[n];
            in.readFully(data);
        }
        WearableListenerService s = service();
        if (kind == KIND_MESSAGE) {
            final MessageEvent message = new LocalMessageEvent(path, data, source);
            for (final Registration r : registrations) {
                if (r.kind == MessageListener.class && r.client.isConnected()) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            ((MessageListener) r.listener).onMessageReceived(message);
                        }
                    });
                }
            }
            if (s != null) {
                s.onMessageReceived(message);
            }
        } else {
            // Each change is always reported as TYPE_CHANGED in a buffer holding one event, while
            // Play services can hand several events to one onDataChanged call.
            final DataEvent dataEvent = new LocalDataEvent(DataEvent.TYPE_CHANGED, new LocalDataItem(Uri.parse(path), data));
            for (final Registration r : registrations) {
                if (r.kind == DataListener.class && r.client.isConnected()) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            ((DataListener) r.listener).onDataChanged(new DataEventBuffer(Collections.singletonList(dataEvent)));
                        }
                    });
                }
            }
            if (s != null) {
                s.onDataChanged(new DataEventBuffer(Collections.singletonList(dataEvent)));
            }
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void send(String nodeId, int kind, String path, byte[] data) throws IOException {
        String name;
        synchronized (this) {
            name = String.format("%013d-%s-%06d", System.currentTimeMillis(), localId, ++sequence);
        }
        File dir = new File(base, "inbox/" + nodeId);
        dir.mkdirs();
        File tmp = new File(dir, name + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(kind);
            out.writeUTF(localId);
            out.writeUTF(path);
            out.writeInt(data == null ? -1 : data.length);
            if (data != null) {
                out.write(data);
            }
        }
        if (!tmp.renameTo(new File(dir, name + ".evt"))) {
            throw new IOException("cannot queue " + name + " for " + nodeId);
        }
    }

    // ---- the app's WearableListenerService

    synchronized void serviceCreated(WearableListenerService s) {
        service = s;
        start(s);
    }

    synchronized void serviceDestroyed(WearableListenerService s) {
        if (service == s) {
            service = null;
        }
    }

    /** The app's listener service, created on first use from the services its manifest declares. */
    private WearableListenerService service() {
        Context ctx;
        synchronized (this) {
            if (service != null) {
                return service;
            }
            ctx = context;
        }
        // When no service was created, each call makes a new instance of a declared service class
        // that extends WearableListenerService and does not keep it. Fields set during one
        // delivery are therefore gone at the next.
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo si : info.services) {
                    Class<?> cls = Class.forName(si.name, true, ctx.getClassLoader());
                    if (WearableListenerService.class.isAssignableFrom(cls)) {
                        WearableListenerService s = (WearableListenerService) cls.getDeclaredConstructor().newInstance();
                        s.attachForDelivery(ctx);
                        return s;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no WearableListenerService", e);
        }
        return null;
    }

    // ---- DataApi

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        start(client);
        final Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(localId).path(request.getUri().getPath()).build();
        // A null payload is stored and sent as zero bytes, so receivers see an empty array rather
        // than null.
        final byte[] data = request.getData() == null ? new byte[0] : request.getData();
        Status status = SUCCESS;
        try {
            File file = new File(base, "items/" + localId + "/" + encode(uri.getPath()));
            synchronized (this) {
                // An identical rewrite changes nothing and notifies nobody. Otherwise the change
                // is queued for every node that ever created an inbox, whether present or not, and
                // never for this node's own listeners.
                byte[] old = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                if (!Arrays.equals(old, data)) {
                    file.getParentFile().mkdirs();
                    File tmp = new File(file.getPath() + ".tmp");
                    Files.write(tmp.toPath(), data);
                    if (!tmp.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                    for (String peer : knownPeers()) {
                        send(peer, KIND_DATA_CHANGED, uri.toString(), data);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "putDataItem failed", e);
            status = new Status(8, e.toString());
        }
        final Status s = status;
        final DataItem item = new LocalDataItem(uri, data);
        return PendingResults.<DataItemResult>immediatePendingResult(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return s;
            }
        });
    }

    @Override
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        start(client);
        List<DataItem> items = new ArrayList<>();
        File[] origins = new File(base, "items").listFiles();
        Status status = SUCCESS;
        if (origins != null) {
            for (File origin : origins) {
                File[] files = origin.listFiles();
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    if (f.getName().endsWith(".tmp")) {
                        continue;
                    }
                    try {
                        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(origin.getName())
                                .path(URLDecoder.decode(f.getName(), "UTF-8")).build();
                        items.add(new LocalDataItem(uri, Files.readAllBytes(f.toPath())));
                    } catch (IOException e) {
                        status = new Status(8, e.toString());
                    }
                }
            }
        }
        return PendingResults.immediatePendingResult(new DataItemBuffer(items, status));
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return PendingResults.<GetFdForAssetResult>immediatePendingResult(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                // The stream is the asset's own bytes, so this never fails and release has nothing
                // to free. Play services fetches the asset through the data layer instead.
                return new ByteArrayInputStream(asset.getData());
            }

            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public void release() {
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        return register(client, listener, DataListener.class, null);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        return unregister(listener, DataListener.class, null);
    }

    // ---- MessageApi

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        start(client);
        Status status;
        // Only a node present at this moment can receive. A message to this node itself gets the
        // same not-connected status, and nothing is queued for later.
        if (nodeId.equals(localId) || !presentNodes(false).contains(nodeId)) {
            status = new Status(TARGET_NODE_NOT_CONNECTED, "TARGET_NODE_NOT_CONNECTED");
        } else {
            try {
                send(nodeId, KIND_MESSAGE, path, data);
                status = SUCCESS;
            } catch (IOException e) {
                status = new Status(8, e.toString());
            }
        }
        final Status s = status;
        return PendingResults.<SendMessageResult>immediatePendingResult(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return s;
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        return register(client, listener, MessageListener.class, null);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        return unregister(listener, MessageListener.class, null);
    }

    // ---- NodeApi

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        start(client);
        final List<Node> nodes = new ArrayList<>();
        for (String id : presentNodes(false)) {
            nodes.add(new LocalNode(id));
        }
        return PendingResults.<GetConnectedNodesResult>immediatePendingResult(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        return register(client, listener, NodeListener.class, null);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener) {
        return unregister(listener, NodeListener.class, null);
    }

    // ---- CapabilityApi

    @Override
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, final String capability, int nodeFilter) {
        // The nodeFilter argument is ignored: the answer always holds the present nodes, this one
        // included, whose node file lists the capability. Play services tells FILTER_REACHABLE
        // from FILTER_ALL.
        start(client);
        final CapabilityInfo info = new LocalCapabilityInfo(capability, nodesWithCapability(capability));
        return PendingResults.<GetCapabilityResult>immediatePendingResult(new GetCapabilityResult() {
            @Override
            public CapabilityInfo getCapability() {
                return info;
            }

            @Override
            public Status getStatus() {
                return SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        return register(client, listener, CapabilityListener.class, capability);
    }

    @Override
    public PendingResult<Status> removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        return unregister(listener, CapabilityListener.class, capability);
    }

    // ---- listener registrations

    private PendingResult<Status> register(GoogleApiClient client, Object listener, Class<?> kind, String capability) {
        start(client);
        // Adding the same listener again for the same kind and capability replaces the earlier
        // entry, so it is called once per event.
        unregister(listener, kind, capability);
        Registration r = new Registration(client, listener, kind, capability);
        if (capability != null) {
            r.lastNodes = nodesWithCapability(capability);
        }
        registrations.add(r);
        return PendingResults.immediatePendingResult(SUCCESS);
    }

    private PendingResult<Status> unregister(Object listener, Class<?> kind, String capability) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.kind == kind && (capability == null ? r.capability == null : capability.equals(r.capability))) {
                registrations.remove(r);
            }
        }
        return PendingResults.immediatePendingResult(SUCCESS);
    }

    private static String encode(String path) throws UnsupportedEncodingException {
        return URLEncoder.encode(path, "UTF-8");
    }

    private static final class Registration {
        final GoogleApiClient client;
        final Object listener;
        final Class<?> kind;
        final String capability;
        Set<Node> lastNodes;

        Registration(GoogleApiClient client, Object listener, Class<?> kind, String capability) {
            this.client = client;
            this.listener = listener;
            this.kind = kind;
            this.capability = capability;
        }
    }

    // ---- values

    private static final class LocalNode implements Node {
        private final String id;

        LocalNode(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LocalNode && ((LocalNode) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + id + "}";
        }
    }

    private static final class LocalCapabilityInfo implements CapabilityInfo {
        private final String name;
        private final Set<Node> nodes;

        LocalCapabilityInfo(String name, Set<Node> nodes) {
            this.name = name;
            this.nodes = nodes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }
    }

    private static final class LocalDataItem implements DataItem {
        private final Uri uri;
        private final byte[] data;

        LocalDataItem(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public String toString() {
            return "DataItem{" + uri + ", " + (data == null ? 0 : data.length) + " bytes}";
        }
    }

    private static final class LocalDataEvent implements DataEvent {
        private final int type;
        private final DataItem item;

        LocalDataEvent(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }
    }

    private static final class LocalMessageEvent implements MessageEvent {
        private final String path;
        private final byte[] data;
        private final String source;

        LocalMessageEvent(String path, byte[] data, String source) {
            this.path = path;
            this.data = data;
            this.source = source;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + path + " from " + source + "}";
        }
    }
}
