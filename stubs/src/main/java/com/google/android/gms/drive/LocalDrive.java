// Stand-in for the Google Drive service behind play-services-drive (not public API): a Drive kept in a
// local folder, named by the system property "gms.drive.dir" (default: <files dir>/gms-drive of the
// client's Context). A resource is stored under its id: a folder is a directory, a file a plain file,
// and each has a sidecar "<id>.meta" (title, mime type, trashed, starred, dates, custom properties).
// The DriveId is the resource's path below the Drive folder; the root is "".
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;

final class LocalDrive implements DriveApi {
    static final LocalDrive INSTANCE = new LocalDrive();

    private static final Object LOCK = new Object();
    private static final String META = ".meta";
    private static final String CUSTOM = "custom.";
    private static final int INTERNAL_ERROR = 8;
    private static final Status SUCCESS = new Status(0);
    private static final Status NOT_AVAILABLE =
            new Status(DriveStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE, "Drive resource not available");

    private LocalDrive() {
    }

    static DriveFile file(DriveId id) {
        return new Resource(id);
    }

    static DriveFolder folder(DriveId id) {
        return new Resource(id);
    }

    static DriveResource resource(DriveId id) {
        return new Resource(id);
    }

    // ---- DriveApi

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        return PendingResults.<DriveContentsResult>immediatePendingResult(
                new ContentsResult(SUCCESS, new Contents(null, DriveFile.MODE_WRITE_ONLY)));
    }

    @Override
    public DriveFolder getRootFolder(GoogleApiClient apiClient) {
        return new Resource(new DriveId(""));
    }

    @Override
    public DriveFolder getFolder(GoogleApiClient apiClient, DriveId id) {
        return new Resource(id);
    }

    @Override
    public DriveFile getFile(GoogleApiClient apiClient, DriveId id) {
        return new Resource(id);
    }

    @Override
    public PendingResult<Status> requestSync(GoogleApiClient apiClient) {
        // The local folder is the server: nothing to fetch.
        return PendingResults.immediatePendingResult(SUCCESS);
    }

    @Override
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /** The picker's choice: the most recently modified file matching the filter, anywhere in the Drive. */
    static IntentSender openFileIntentSender(GoogleApiClient apiClient, OpenFileActivityBuilder builder) {
        Context context = apiClient.getContext();
        File root = root(apiClient);
        List<Metadata> files = new ArrayList<>();
        synchronized (LOCK) {
            collectFiles(root, "", builder.selectionFilter, files);
        }
        Collections.sort(files, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                return b.modifiedDate.compareTo(a.modifiedDate);
            }
        });
        Intent intent = new Intent(context, OpenFileActivity.class);
        intent.putExtra(OpenFileActivity.EXTRA_TITLE, builder.title);
        if (!files.isEmpty()) {
            intent.putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, files.get(0).driveId);
        }
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    private static void collectFiles(File root, String folderPath, Filter filter, List<Metadata> out) {
        for (Metadata m : children(root, folderPath)) {
            if (m.isFolder()) {
                if (!m.trashed) {
                    collectFiles(root, m.driveId.path, filter, out);
                }
            } else if (!m.trashed && matches(filter, m)) {
                out.add(m);
            }
        }
    }

    // ---- storage

    private static File root(GoogleApiClient apiClient) {
        String dir = System.getProperty("gms.drive.dir");
        File root = dir != null ? new File(dir) : new File(apiClient.getContext().getFilesDir(), "gms-drive");
        root.mkdirs();
        return root;
    }

    private static String childPath(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    private static String parentPath(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(Filter filter, Metadata m) {
        return filter == null || ((Predicate<Metadata>) filter).test(m);
    }

    /** Metadata of a resource, or null when it does not exist. */
    private static Metadata read(File root, DriveId id) {
        if (id.path.isEmpty()) {
            Date date = new Date(root.lastModified());
            return new Metadata(id, "My Drive", DriveFolder.MIME_TYPE, false, false, date, date, date,
                    new LinkedHashMap<CustomPropertyKey, String>());
        }
        Properties p = load(root, id.path);
        if (p == null || !new File(root, id.path).exists()) {
            return null;
        }
        Map<CustomPropertyKey, String> custom = new LinkedHashMap<>();
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(CUSTOM)) {
                String rest = name.substring(CUSTOM.length());
                int dot = rest.indexOf('.');
                custom.put(new CustomPropertyKey(rest.substring(dot + 1), Integer.parseInt(rest.substring(0, dot))),
                        p.getProperty(name));
            }
        }
        return new Metadata(id, p.getProperty("title"), p.getProperty("mimeType"),
                Boolean.parseBoolean(p.getProperty("trashed")), Boolean.parseBoolean(p.getProperty("starred")),
                date(p, "created"), date(p, "modified"), date(p, "lastViewedByMe"), custom);
    }

    private static Date date(Properties p, String key) {
        String v = p.getProperty(key);
        return v == null ? null : new Date(Long.parseLong(v));
    }

    private static Properties load(File root, String path) {
        File meta = new File(root, path + META);
        if (!meta.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    private static void store(File root, String path, Properties p) throws IOException {
        File meta = new File(root, path + META);
        File tmp = new File(meta.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        }
        if (!tmp.renameTo(meta)) {
            throw new IOException("Cannot write " + meta);
        }
    }

    private static void apply(Properties p, MetadataChangeSet changeSet, long now) {
        if (changeSet != null) {
            if (changeSet.title != null) {
                p.setProperty("title", changeSet.title);
            }
            if (changeSet.mimeType != null) {
                p.setProperty("mimeType", changeSet.mimeType);
            }
            if (changeSet.lastViewedByMeDate != null) {
                p.setProperty("lastViewedByMe", Long.toString(changeSet.lastViewedByMeDate.getTime()));
            }
            if (changeSet.starred != null) {
                p.setProperty("starred", changeSet.starred.toString());
            }
            for (Map.Entry<CustomPropertyKey, String> e : changeSet.customProperties.entrySet()) {
                String name = CUSTOM + e.getKey().getVisibility() + "." + e.getKey().getKey();
                if (e.getValue() == null) {
                    p.remove(name);
                } else {
                    p.setProperty(name, e.getValue());
                }
            }
        }
        p.setProperty("modified", Long.toString(now));
    }

    private static void writeData(File data, byte[] bytes) throws IOException {
        File tmp = new File(data.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
        }
        if (!tmp.renameTo(data)) {
            throw new IOException("Cannot write " + data);
        }
    }

    private static List<Metadata> children(File root, String folderPath) {
        List<Metadata> list = new ArrayList<>();
        String[] names = new File(root, folderPath).list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(META)) {
                    Metadata m = read(root, new DriveId(childPath(folderPath, name.substring(0, name.length() - META.length()))));
                    if (m != null) {
                        list.add(m);
                    }
                }
            }
        }
        Collections.sort(list, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                return a.createdDate.compareTo(b.createdDate);
            }
        });
        return list;
    }

    /** Creates a file (bytes != null) or a folder (bytes == null) in a folder; returns its id. */
    private static DriveId create(File root, DriveId parent, MetadataChangeSet changeSet, byte[] bytes) throws IOException {
        Metadata parentMeta = read(root, parent);
        if (parentMeta == null || !parentMeta.isFolder()) {
            return null;
        }
        String path = childPath(parent.path, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        File data = new File(root, path);
        if (bytes == null) {
            if (!data.mkdir()) {
                throw new IOException("Cannot create " + data);
            }
        } else {
            writeData(data, bytes);
        }
        long now = System.currentTimeMillis();
        Properties p = new Properties();
        p.setProperty("title", "Untitled");
        p.setProperty("mimeType", bytes == null ? DriveFolder.MIME_TYPE : "application/octet-stream");
        p.setProperty("trashed", "false");
        p.setProperty("created", Long.toString(now));
        p.setProperty("lastViewedByMe", Long.toString(now));
        apply(p, changeSet, now);
        if (bytes == null) {
            p.setProperty("mimeType", DriveFolder.MIME_TYPE);
        }
        store(root, path, p);
        return new DriveId(path);
    }

    // ---- resources

    private static final class Resource implements DriveFile, DriveFolder {
        private final DriveId id;

        Resource(DriveId id) {
            this.id = id;
        }

        @Override
        public DriveId getDriveId() {
            return id;
        }

        @Override
        public PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient) {
            Metadata m;
            synchronized (LOCK) {
                m = read(root(apiClient), id);
            }
            return PendingResults.<MetadataResult>immediatePendingResult(new MetaResult(m == null ? NOT_AVAILABLE : SUCCESS, m));
        }

        @Override
        public PendingResult<MetadataResult> updateMetadata(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            File root = root(apiClient);
            synchronized (LOCK) {
                Properties p = id.path.isEmpty() ? null : load(root, id.path);
                if (p == null || read(root, id) == null) {
                    return PendingResults.<MetadataResult>immediatePendingResult(new MetaResult(NOT_AVAILABLE, null));
                }
                try {
                    apply(p, changeSet, System.currentTimeMillis());
                    store(root, id.path, p);
                } catch (IOException e) {
                    return PendingResults.<MetadataResult>immediatePendingResult(new MetaResult(new Status(INTERNAL_ERROR, e.toString()), null));
                }
                return PendingResults.<MetadataResult>immediatePendingResult(new MetaResult(SUCCESS, read(root, id)));
            }
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> listParents(GoogleApiClient apiClient) {
            File root = root(apiClient);
            List<Metadata> parents = new ArrayList<>();
            synchronized (LOCK) {
                if (read(root, id) == null) {
                    return PendingResults.<DriveApi.MetadataBufferResult>immediatePendingResult(new BufferResult(NOT_AVAILABLE, null));
                }
                if (!id.path.isEmpty()) {
                    parents.add(read(root, new DriveId(parentPath(id.path))));
                }
            }
            return PendingResults.<DriveApi.MetadataBufferResult>immediatePendingResult(new BufferResult(SUCCESS, new MetadataBuffer(parents)));
        }

        /**
         * The progress listener is never called, whereas Play services reports download progress
         * through it.
         */
        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode, DownloadProgressListener listener) {
            File root = root(apiClient);
            Metadata m;
            synchronized (LOCK) {
                m = read(root, id);
            }
            if (m == null || m.isFolder()) {
                return PendingResults.<DriveApi.DriveContentsResult>immediatePendingResult(new ContentsResult(NOT_AVAILABLE, null));
            }
            Contents contents = new Contents(id, mode);
            contents.root = root;
            return PendingResults.<DriveApi.DriveContentsResult>immediatePendingResult(new ContentsResult(SUCCESS, contents));
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet, DriveContents driveContents) {
            byte[] bytes = driveContents == null ? new byte[0] : ((Contents) driveContents).buffer.toByteArray();
            Status status;
            DriveId created = null;
            synchronized (LOCK) {
                try {
                    created = create(root(apiClient), id, changeSet, bytes);
                    status = created == null ? NOT_AVAILABLE : SUCCESS;
                } catch (IOException e) {
                    status = new Status(INTERNAL_ERROR, e.toString());
                }
            }
            final DriveFile file = created == null ? null : new Resource(created);
            final Status s = status;
            return PendingResults.<DriveFileResult>immediatePendingResult(new DriveFileResult() {
                @Override
                public DriveFile getDriveFile() {
                    return file;
                }

                @Override
                public Status getStatus() {
                    return s;
                }
            });
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            Status status;
            DriveId created = null;
            synchronized (LOCK) {
                try {
                    created = create(root(apiClient), id, changeSet, null);
                    status = created == null ? NOT_AVAILABLE : SUCCESS;
                } catch (IOException e) {
                    status = new Status(INTERNAL_ERROR, e.toString());
                }
            }
            final DriveFolder folder = created == null ? null : new Resource(created);
            final Status s = status;
            return PendingResults.<DriveFolderResult>immediatePendingResult(new DriveFolderResult() {
                @Override
                public DriveFolder getDriveFolder() {
                    return folder;
                }

                @Override
                public Status getStatus() {
                    return s;
                }
            });
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
            File root = root(apiClient);
            List<Metadata> result = new ArrayList<>();
            synchronized (LOCK) {
                Metadata self = read(root, id);
                if (self == null || !self.isFolder()) {
                    return PendingResults.<DriveApi.MetadataBufferResult>immediatePendingResult(new BufferResult(NOT_AVAILABLE, null));
                }
                for (Metadata m : children(root, id.path)) {
                    if (query == null || matches(query.getFilter(), m)) {
                        result.add(m);
                    }
                }
            }
            if (query != null && query.getSortOrder() != null) {
                Collections.sort(result, query.getSortOrder());
            }
            return PendingResults.<DriveApi.MetadataBufferResult>immediatePendingResult(new BufferResult(SUCCESS, new MetadataBuffer(result)));
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }

    /** Contents of a file opened in a mode, or new contents (id == null) for createFile. */
    private static final class Contents implements DriveContents {
        private final DriveId id;
        private final int mode;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        File root;

        Contents(DriveId id, int mode) {
            this.id = id;
            this.mode = mode;
        }

        @Override
        public InputStream getInputStream() {
            if (id == null || (mode & DriveFile.MODE_READ_ONLY) == 0) {
                throw new IllegalStateException("getInputStream() can only be called on contents opened with MODE_READ_ONLY.");
            }
            try {
                return new FileInputStream(new File(root, id.path));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public OutputStream getOutputStream() {
            if ((mode & DriveFile.MODE_WRITE_ONLY) == 0) {
                throw new IllegalStateException("getOutputStream() can only be called on contents opened with MODE_WRITE_ONLY.");
            }
            return buffer;
        }

        @Override
        public PendingResult<Status> commit(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            return commit(apiClient, changeSet, null);
        }

        /**
         * executionOptions is ignored, so every commit replaces the stored file. The contents also
         * stay open and can be committed again, whereas Play services closes DriveContents after a
         * commit.
         */
        @Override
        public PendingResult<Status> commit(GoogleApiClient apiClient, MetadataChangeSet changeSet, ExecutionOptions executionOptions) {
            if (id == null) {
                return PendingResults.immediatePendingResult(new Status(INTERNAL_ERROR, "new contents are committed with createFile"));
            }
            File root = root(apiClient);
            synchronized (LOCK) {
                Properties p = load(root, id.path);
                if (p == null || read(root, id) == null) {
                    return PendingResults.immediatePendingResult(NOT_AVAILABLE);
                }
                try {
                    if ((mode & DriveFile.MODE_WRITE_ONLY) != 0) {
                        writeData(new File(root, id.path), buffer.toByteArray());
                    }
                    apply(p, changeSet, System.currentTimeMillis());
                    store(root, id.path, p);
                } catch (IOException e) {
                    return PendingResults.immediatePendingResult(new Status(INTERNAL_ERROR, e.toString()));
                }
            }
            return PendingResults.immediatePendingResult(SUCCESS);
        }
    }

    private static final class ContentsResult implements DriveApi.DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        ContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public DriveContents getDriveContents() {
            return contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static final class MetaResult implements DriveResource.MetadataResult {
        private final Status status;
        private final Metadata metadata;

        MetaResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Metadata getMetadata() {
            return metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static final class BufferResult implements DriveApi.MetadataBufferResult {
        private final Status status;
        private final MetadataBuffer buffer;

        BufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Releasing does nothing here; in Play services it frees the buffer, which must not be
         * read afterwards.
         */
        @Override
        public void release() {
        }
    }
}
