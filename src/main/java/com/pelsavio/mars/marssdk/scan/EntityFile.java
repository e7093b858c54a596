/*
 * Gives one wrapper over either a plain java.io.File or a Storage Access Framework DocumentFile,
 * so callers can test, create, read, write, list and delete either kind through the same methods.
 * The static sContext and sSdRoot are set together, once, by init4QPhase2. Every document path
 * needs them, and the APP_FILEDIR and APP_EXTERNAL constructor cases read sContext, so
 * init4QPhase2 must run before any of these is used. Each instance method checks mFile first and
 * mDocFile second. The static helpers take URI strings and return a raw descriptor, a success flag
 * or an unlink-style int.
 */
package com.pelsavio.mars.marssdk.scan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class EntityFile {
    public static final boolean USING_SAF = false;
    public static final int REQUEST_CODE_SAF = 4097;
    /**
     * Tree URI granted by init4QPhase2. Document operations in openUriFD, rename, createNewFile
     * and canWrite go ahead only when both this and sContext are non-null.
     */
    private static Uri sSdRoot;
    /**
     * Always holds the application context, which init4QPhase2 stores instead of the caller's
     * context.
     */
    private static Context sContext;
    /**
     * The constructors set at most one of mFile and mDocFile, and createNewFile sets mDocFile only
     * when mFile is null, so the two never both hold a value.
     */
    private File mFile;
    private DocumentFile mDocFile;
    /**
     * The raw string given to the constructor, or the absolute path for File-backed instances.
     * createNewFile parses it as a document URI when mDocFile has not been resolved.
     */
    private String mFilePath;

    public enum Store {EXTERNAL_STORAGE, APP_EXTERNAL, APP_FILEDIR, OTHER}

    /**
     * Returns true only for a URI whose authority is the Android external storage documents
     * provider. A null URI gives false.
     */
    public static boolean checkSdcardAvailable(Uri uri) {
        if (uri != null) {
            return "com.android.externalstorage.documents".equals(uri.getAuthority());
        }
        return false;
    }

    /**
     * Opens the granted tree for the URI, then strips the tree root's URI string from the front of
     * the URI. It decodes the rest and walks it one name at a time with findFile, so segments
     * "dir/a.txt" become findFile("dir") followed by findFile("a.txt"). The result is null when
     * the URI does not start with the root or when any segment is missing. It needs sContext to be
     * set.
     */
    public static DocumentFile fromUri(Uri uri) {
        DocumentFile docFile = DocumentFile.fromTreeUri(sContext, uri);
        String rootPath = docFile.getUri().toString();
        if (uri.toString().startsWith(docFile.getUri().toString())) {
            String relativePath = Uri.decode(uri.toString().substring(rootPath.length()));
            String[] pathSegs = relativePath.split(File.separator);
            for (String seg : pathSegs) {
                docFile = docFile.findFile(seg);
                // Stops at the first missing segment so that null is returned, not a partial
                // match.
                if (docFile == null) {
                    break;
                }
            }
        } else {
            docFile = null;
        }
        return docFile;
    }

    public static EntityFile getStorage() {
        return new EntityFile(Environment.getExternalStorageDirectory());
    }

    public static boolean init4QPhase1(Activity activity) {
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean init4QPhase2(Context context, Uri uri) {
        boolean rc = false;
        if (sContext == null && sSdRoot == null && context != null && uri != null) {
            if (checkSdcardAvailable(uri)) {
                sContext = context.getApplicationContext();
                sSdRoot = uri;
                context.getContentResolver().takePersistableUriPermission(sSdRoot,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Returns a raw int descriptor for a document URI, or -1 when opening fails or init4QPhase2
     * has not run. When the mode contains "w" and the document is missing, the method first
     * creates it through createNewFile with Store.OTHER.
     */
    public static int openUriFD(String fileUri, String openFlag) {
        int fdRet = -1;
        Uri uri = Uri.parse(fileUri);
        if (uri != null && sContext != null && sSdRoot != null) {
            DocumentFile docFile = fromUri(uri);
            // A mode such as "r" never creates anything. "w", "rw" or "wa" create a missing file
            // before opening it.
            if ((docFile == null || !docFile.exists()) && openFlag.contains("w")) {
                EntityFile efFile = new EntityFile(uri.toString(), EntityFile.Store.OTHER);
                try {
                    efFile.createNewFile();
                    docFile = efFile.mDocFile;
                } catch (IOException ex) {
                    Log.e("openUriFD", "Can't create file " + fileUri + " for writing", ex);
                    return fdRet;
                }
            }
            if (docFile != null && docFile.exists()) {
                Log.w("openFileFD", "uri = " + uri.toString() + "; docUri = " + docFile.getUri().toString());
                // detachFd hands the descriptor over to the caller, so the try-with-resources
                // close does not close the returned fd. The caller must close it.
                try (ParcelFileDescriptor pfd = sContext.getContentResolver().openFileDescriptor(docFile.getUri(), openFlag)) {
                    fdRet = pfd.detachFd();
                } catch (IOException ex) {
                    Log.e("openFileFD", "Failed to open file " + fileUri + " in mode '" + openFlag + "'", ex);
                }
            }
        }
        return fdRet;
    }

    /**
     * Renames the document in place to the final name taken from newUri. Any directories in newUri
     * are ignored, so this never moves a file. It returns false when the document is not found or
     * when the statics are unset.
     */
    public static boolean rename(String fileUri, String newUri) {
        boolean rc = false;
        EntityFile entityFile = new EntityFile(fileUri, EntityFile.Store.OTHER);
        Uri uri = entityFile.getUri();
        if (uri != null && sContext != null && sSdRoot != null) {
            ContentResolver resolver = sContext.getContentResolver();
            Uri u = Uri.parse(newUri);
            String name = Uri.decode(u.getLastPathSegment());
            // The decoded last segment can still hold '/' (encoded as %2F in the URI), so only the
            // text after the last '/' is kept: "docs/new.txt" gives "new.txt".
            name = name.substring(name.lastIndexOf('/')+1);
            try {
                DocumentsContract.renameDocument(resolver, uri,
                        name);
                rc = true;
            } catch (FileNotFoundException e) {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Unlink-style result: 0 once delete has been called, and -1 when exists() reports false.
     */
    public static int unlinkUriFile(String fileUri) {
        int rc = -1;
        Uri uri = Uri.parse(fileUri);
        DocumentFile docFile = DocumentFile.fromSingleUri(sContext, uri);
        EntityFile entityFile = new EntityFile(docFile);
        if(entityFile.exists()) {
            entityFile.delete();
            rc = 0;
        }
        return rc;
    }

    /**
     * The store picks the base directory for a relative path. With OTHER, the string is treated as
     * a document URI only when it has both a scheme and an authority; "/sdcard/x.txt" has neither,
     * so it becomes a plain File. A document that does not exist yet leaves mDocFile null, and
     * mFilePath is kept so createNewFile can create it later.
     */
    public EntityFile(String srcPathFile, Store store) throws IllegalStateException {
        mFilePath = srcPathFile;
        switch (store) {
            case EXTERNAL_STORAGE:
                mFile = new File(Environment.getExternalStorageDirectory(), srcPathFile);
                break;
            case APP_FILEDIR:
                mFile = new File(sContext.getFilesDir(), srcPathFile);
                break;
            case APP_EXTERNAL:
                mFile = new File(sContext.getExternalFilesDir(null), srcPathFile);
                break;
            default:
                Uri uri = Uri.parse(srcPathFile);
                if(uri == null || uri.getScheme() == null || uri.getAuthority() == null)
                    mFile = new File(srcPathFile);
                else
                    mDocFile = fromUri(uri);
                break;
        }
    }

    public EntityFile(File file) {
        if (file != null) {
            mFile = file;
            mFilePath = mFile.getAbsolutePath();
        }
    }

    // Document files are not wrapped; the instance stays empty.
    public EntityFile(DocumentFile file) {
    }

    /**
     * Resolves a '/'-separated path from the granted tree root one segment at a time. It returns
     * null as soon as a segment is missing, and it needs init4QPhase2 to have run.
     */
    public DocumentFile getPathFile(String filepath) {
        String[] paths = filepath.split(File.separator);
        DocumentFile file = DocumentFile.fromTreeUri(sContext, sSdRoot);
        for (String path : paths) {
            file = file.findFile(path);
            if (file == null) {
                break;
            }
        }
        return file;
    }

    /**
     * Also true for an unresolved path when the SAF statics are set, because createNewFile can
     * still create the document from mFilePath.
     */
    public boolean isAvailable(){
        return mFile!=null || mDocFile!=null ||
                ( (sSdRoot!=null) && (sContext!=null) && (mFilePath!=null) );
    }

    public boolean canWrite() {
        if (mFile != null) {
            return mFile.canWrite();
        }
        if (mDocFile != null) {
            return mDocFile.canWrite();
        }
        // When no file is wrapped, this falls back to whether the granted root itself is writable.
        if (sContext != null && sSdRoot != null) {
            return DocumentFile.fromSingleUri(sContext, sSdRoot).canWrite();
        }
        return false;
    }

    public boolean canRead() {
        if (mFile != null) {
            return mFile.canRead();
        }
        if (mDocFile != null) {
            return mDocFile.canRead();
        }
        return false;
    }

    /**
     * A File-backed instance returns File.createNewFile, which is false when the file already
     * exists. For documents it returns false when mDocFile already exists. Otherwise it walks
     * mFilePath under its tree root and creates only the last segment, as a file. Missing parent
     * directories are never created. The result is whether the resulting document can be written.
     */
    public boolean createNewFile() throws IOException {
        boolean rc = false;
        if (mFile != null) {
            return mFile.createNewFile();
        }
        if (mDocFile == null || !mDocFile.exists()) {
            if (sSdRoot != null && sContext != null && mFilePath != null) {
                DocumentFile docFile = DocumentFile.fromTreeUri(sContext, Uri.parse(mFilePath));
                if (docFile != null) {
                    String rootPath = docFile.getUri().toString();
                    if (mFilePath.startsWith(rootPath)) {
                        String relativePath = Uri.decode(mFilePath.substring(rootPath.length()));
                        String[] pathSegs = relativePath.split(File.separator);
                        int i = 0;
                        DocumentFile prevDocFile = docFile;
                        // prevDocFile ends on the parent of the last segment looked up. Take
                        // segments [dir, f.txt] with dir present and f.txt missing: the loop ends
                        // with i == 2 and docFile null, so f.txt is created in dir. If dir is
                        // missing, the loop stops at i == 1 < 2 and nothing is created. If every
                        // segment is found, mDocFile is left as it was.
                        for (; i < pathSegs.length && docFile != null; i++) {
                            prevDocFile = docFile;
                            docFile = docFile.findFile(pathSegs[i]);
                        }
                        if (i < pathSegs.length) {
                            mDocFile = null;
                        } else if (docFile == null) { // Last segment not found, create it as a file
                            mDocFile = prevDocFile.createFile("*/*", pathSegs[i - 1]);
                        }
                    }
                }
                if (mDocFile != null) {
                    rc = mDocFile.canWrite();
                }

            }
        }
        return rc;
    }

    /**
     * Creates the target first when it is missing. It returns null, with a log entry, on an I/O or
     * permission failure. A File target is opened without append, so existing content is
     * truncated. The caller owns and must close the stream.
     */
    public OutputStream getOutputStream() {
        OutputStream strm = null;
        try {
            if (exists() || createNewFile()) {
                if (mDocFile != null) {
                    strm = sContext.getContentResolver().openOutputStream(mDocFile.getUri());
                } else if (mFile != null) {
                    strm = new FileOutputStream(mFile);
                }
            }
        } catch (IOException ioex) {
            Log.w("EntityFile", "Unable to open file " + getUri());
            strm = null;
        } catch (SecurityException sec) {
            Log.w("EntityFile", "Can't access to file " + getUri());
            strm = null;
        }
        return strm;
    }

    /**
     * A File gives a file: URI through File.toURI. The result is null when neither field is set.
     */
    public Uri getUri() {
        Uri uri = null;
        if (mFile != null) {
            uri = Uri.parse(mFile.toURI().toString());
        } else if (mDocFile != null) {
            uri = mDocFile.getUri();
        }
        return uri;
    }

    /**
     * Returns the text after the last ':' in mFilePath, or the whole string when there is none:
     * "tree:docs/a.txt" gives "docs/a.txt".
     */
    public String getStoragePath() {
        int index = mFilePath.lastIndexOf(':');
        if(index>=0)
            return mFilePath.substring(index+1);
        else
            return mFilePath;
    }

    /**
     * Empty for document-backed or empty instances, since only File has an absolute path here.
     */
    public String getAbsolutePath() {
        String path = "";
        if (mFile != null) {
            path = mFile.getAbsolutePath();
        }
        return path;
    }

    /**
     * For an existing document directory, this walks every segment of fileName except the last and
     * creates the last one if it is missing. Missing intermediate directories give null. For a
     * File directory it only builds the child path and does not touch the disk. It returns null
     * when neither case applies.
     */
    public EntityFile getOutputFile(String fileName) {
        EntityFile outputFile = null;
        DocumentFile parent;
        if (mDocFile != null && mDocFile.exists() &&
                fileName != null && !fileName.isEmpty()) {
            String[] pathSegs = fileName.split(File.separator);
            parent = mDocFile;
            for (int i = 0; i < pathSegs.length-1 && parent != null; i++) {
                parent = parent.findFile(pathSegs[i]);
            }
            if (parent != null) {
                DocumentFile docFile = parent.findFile(pathSegs[pathSegs.length-1]);
                if (docFile == null) {
                    docFile = parent.createFile("*./*", pathSegs[pathSegs.length - 1]);
                }
                if (docFile != null) {
                    outputFile = new EntityFile(docFile);
                }
            }
        } else if (mFile!=null){
            File file = new File(mFile, fileName);
            outputFile = new EntityFile(file);
        }
        return outputFile;
    }

    public boolean isDirectory() {
        boolean rc = false;
        if (mFile != null) {
            rc = mFile.isDirectory();
        } else if (mDocFile != null) {
            rc = mDocFile.isDirectory();
        }
        return rc;
    }

    public boolean isFile() {
        boolean rc = false;
        if (mFile != null) {
            rc = mFile.isFile();
        } else if (mDocFile != null) {
            rc = mDocFile.isFile();
        }
        return rc;
    }

    public boolean exists() {
        boolean rc = false;
        if (mFile != null) {
            rc = mFile.exists();
        } else if (mDocFile != null) {
            rc = mDocFile.exists();
        }
        return rc;
    }

    /**
     * Delete results are ignored. Clearing mDocFile makes exists, isFile and similar calls report
     * false afterwards.
     */
    public void delete() {
        if (mFile != null) {
            mFile.delete();
        } else if (mDocFile != null) {
            mDocFile.delete();
            mDocFile = null;
        }
    }

    /**
     * Lists only File-backed directories. It returns an empty array, never null, for documents,
     * for non-directories or when listing fails.
     */
    public EntityFile[] listFiles() {
        EntityFile[] childFiles = new EntityFile[0];
        if (mFile != null && mFile.isDirectory()) {
            File[] files = mFile.listFiles();
            if(files != null && files.length>0) {
                childFiles = new EntityFile[files.length];
                for (int i = 0; i < files.length; i++) {
                    childFiles[i] = new EntityFile(files[i]);
                }
            }
        }
        return childFiles;
    }

    /**
     * Prefers the document over the File. Both readers use the platform default charset, and the
     * caller must close them. It throws InvalidObjectException when the target is missing or
     * cannot be read.
     */
    public Reader prepareReader() throws IOException {
        Reader rdr = null;
        if (this.exists() && this.canRead() && mDocFile != null && mDocFile.canRead()) {
            InputStream inStream = sContext.getContentResolver().openInputStream(mDocFile.getUri());
            rdr = new InputStreamReader(inStream);
        } else if (this.exists() && this.canRead() && mFile != null && mFile.canRead()) {
            rdr = new FileReader(mFile);
        } else {
            throw new InvalidObjectException("EntityFile is not instanced correctly");
        }
        return rdr;
    }

    /**
     * Opens for appending: mode "wa" for documents and FileWriter with append set for files. It
     * creates the target first when it is missing. It throws InvalidObjectException when creation
     * fails or the target cannot be written.
     */
    public Writer prepareWriter() throws IOException {
        Writer wtr = null;
        if (this.exists() || this.createNewFile() || this.exists()) {
            if (this.mDocFile != null) {
                if (mDocFile.canWrite()) {
                    OutputStream opsStream = sContext.getContentResolver().openOutputStream(mDocFile.getUri(), "wa");
                    wtr = new OutputStreamWriter(opsStream);
                } else {
                    throw new InvalidObjectException(String.format("mDocFile cannot write"));
                }
            } else if (this.mFile != null) {
                if (mFile.canWrite()) {
                    wtr = new FileWriter(this.mFile, true);
                } else {
                    throw new InvalidObjectException("mFile cannot write");
                }
            } else {
                throw new InvalidObjectException(String.format("EntityFile is not instanced correctly,file exist=[%s]",
                        this.exists() ? "True" : "False"));
            }
        } else {
            throw new InvalidObjectException(String.format("Create file [%s] failed.", this.mFilePath));
        }
        return wtr;
    }

    /**
     * Logs at debug level every component of getUri(), both raw and encoded, followed by
     * getStoragePath().
     */
    public void dumpUri() {
        Uri uri = getUri();
        String uriString = uri.toString();
        String uriDump = "";
        uriDump += "scheme = " + uri.getScheme() + "\n";
        uriDump += "schemeSpecificPart = " + uri.getSchemeSpecificPart() + "\n";
        uriDump += "userinfo = " + uri.getUserInfo() + "\n";
        uriDump += "authority = " + uri.getAuthority() + "\n";
        uriDump += "host = " + uri.getHost() + "\n";
        uriDump += "port = " + uri.getPort() + "\n";
        uriDump += "path = " + uri.getPath() + "\n";
        uriDump += "fragment = " + uri.getFragment() + "\n";
        uriDump += "query = " + uri.getQuery() + "\n";
        uriDump += "lastPathSegment = " + uri.getLastPathSegment() + "\n";
        uriDump += "encodedAuthority = " + uri.getEncodedAuthority() + "\n";
        uriDump += "encodedFragment = " + uri.getEncodedFragment() + "\n";
        uriDump += "encodedPath = " + uri.getEncodedPath() + "\n";
        uriDump += "encodedQuery = " + uri.getEncodedQuery() + "\n";
        uriDump += "encodedUserInfo = " + uri.getEncodedUserInfo() + "\n";
        uriDump += "encodedSchemeSpecificPart = " + uri.getEncodedSchemeSpecificPart() + "\n";
        uriDump += "StoragePath = " + getStoragePath();
        Log.d("dumpUri", uriString + "\n" + uriDump);
    }
}
