/*
 * Collects identifying data about an installed Android package into a PackageInfo: name, label,
 * version, signer public-key SHA-1 fingerprints, a SHA-1 for classes.dex, APK size, installer, and
 * whether v1 and v2 signatures are present. setContext must be called first, and the
 * PackageManager is then fetched lazily from that context and cached in a static field that every
 * method shares. getPackageInfo drives the work: it probes once whether the APK opens with ZipFile
 * and passes that flag to helpers, which then read the archive either by random access (ZipFile)
 * or sequentially (ZipInputStream). Fingerprints come from the package manager's signatures and
 * may be reordered to follow the APK's META-INF signature block files.
 */
package com.pelsavio.mars.marssdk.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PackageParser {
    /**
     * Uppercase hex digit table, indexed by a nibble value from 0 to 15 in toHexString.
     */
    private static final byte[] HEX = "0123456789ABCDEF".getBytes();
    private static final String TAG = "PackageParser";
    private static final String NAME = "Name: ";
    private static final String DEX_NAME = "Name: classes.dex";
    /**
     * Group 1 is the algorithm text before "-Digest" and group 2 is the Base64 value, e.g.
     * "SHA-256-Digest: abc=" gives "SHA-256" and "abc="; \S* keeps hyphenated names such as
     * SHA-256 whole.
     */
    private static final Pattern DEX_DIG_PATTERN = Pattern.compile("(\\S*)-Digest: (\\S*)");
    /**
     * Filled from mContext by whichever public method first needs it, then reused by all later
     * calls.
     */
    private static PackageManager mPm;
    private static Context mContext;

    /**
     * Must be called before the other public methods; while the context is null, checkIsSystemApp
     * returns false and the others log and return null.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * True only when the package's ApplicationInfo carries FLAG_SYSTEM; any failure, including an
     * unknown package name, yields false instead of an exception.
     */
    public static boolean checkIsSystemApp(final String packageName) {
        try {
            if (mContext == null) {
                Log.e(TAG, "Context is null");
                return false;
            }
            if (mPm == null) {
                mPm = mContext.getPackageManager();
            }
            ApplicationInfo ai = mPm.getApplicationInfo(packageName, 0);
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get installed package names
     *
     * @return installed package names, each followed by ";"
     */
    public static String getAllInstalledPackageName() {
        StringBuilder sb;
        try {
            if (mContext == null) {
                Log.e(TAG, "Context is null");
                return null;
            }
            if (mPm == null) {
                mPm = mContext.getPackageManager();
            }
            List<android.content.pm.PackageInfo> pkgInfos =
                    mPm.getInstalledPackages(0);
            // Each name is followed by ";", so packages "a.b" and "c.d" give "a.b;c.d;", and an
            // empty list gives "".
            sb = new StringBuilder();
            for (android.content.pm.PackageInfo myInfo : pkgInfos) {
                sb.append(myInfo.applicationInfo.packageName).append(";");
            }
            return sb.toString();
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "exception:", e);
        } catch (Exception e) {
            Log.e(TAG, "Runtime issue:", e);
        }
        return null;
    }

    /**
     * Returns null when the context is missing or the lookup throws (for example, an unknown
     * package name); the exception is logged, not propagated.
     */
    public static ApplicationInfo getApplicationInfo(String packageName) {
        ApplicationInfo ai = null;
        try {
            if (mContext == null) {
                Log.e(TAG, "Context is null");
                return null;
            }
            if (mPm == null) {
                mPm = mContext.getPackageManager();
            }
            if (mPm != null) {
                ai = mPm.getApplicationInfo(packageName, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Runtime issue:", e);
        }
        return ai;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, so the output is exactly
     * twice the input length.
     */
    private static String toHexString(byte[] bytes) {
        byte[] hexChars = null;
        try {
            hexChars = new byte[bytes.length << 1];
            for (int i = 0; i < bytes.length; ++i) {
                int k = bytes[i];
                // Masking after the shift strips sign extension: byte 0xA7 is k = -89, and -89 >>
                // 4 is -6, and -6 & 0xF is 10, giving 'A'; -89 & 0xF is 7, giving '7'.
                int upper = k >> 4 & 0xF;
                int lower = k & 0xF;
                hexChars[(i << 1)] = HEX[upper];
                hexChars[((i << 1) + 1)] = HEX[lower];
            }
        } catch (Exception e) {
            Log.e(TAG, "convert to hex string failed:", e);
        }
        return hexChars != null ? new String(hexChars) : null;
    }

    /**
     * Parses the signatures into X.509 certificates and formats their key fingerprints; returns
     * null when nothing parses.
     */
    private static String getPubkeySha1(Signature[] signs) {
        Certificate[] certs = getCertFromSig(signs);
        if (certs == null || certs.length == 0) return null;

        return getPubkeyString(certs);
    }

    /**
     * Returns the SHA-1 of the bytes as 40 uppercase hex characters, or null if the digest cannot
     * be computed.
     */
    private static String getSha1(byte[] bytes) {
        String ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(bytes);
            bytes = md.digest();
            ret = toHexString(bytes);
        } catch (Exception e) {
            Log.e(TAG, "exception:", e);
        }
        return ret;
    }

    /**
     * Splits the certificate array into runs in which each certificate verifies against the next
     * one's public key. Each run becomes its keys' SHA-1s joined by ",", and distinct runs are
     * joined by ";". Example: for A, B, C where A verifies with B but B does not verify with C,
     * the result is "sha(A),sha(B);sha(C)", with runs ordered by first fingerprint. A single
     * certificate returns a bare SHA-1.
     */
    private static String getPubkeyString(Certificate[] certs) {
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();

            // A null or empty array returns null, not an empty string.
            if (certs == null || certs.length == 0) {
                return null;
            }
            if (certs.length == 1) {
                return getSha1(certs[0].getPublicKey().getEncoded());
            }
            List<byte[]> certChain = new ArrayList<>();
            List<String> pubkeyList = new ArrayList<>();
            certChain.add(certs[0].getPublicKey().getEncoded());

            for (int i = 0; i < certs.length - 1; i++) {
                if (verifyCert(certs[i], certs[i + 1])) {
                    // Two identical adjacent certificates (a self-signed one verifies against
                    // itself) do not add the same key twice.
                    if (!certs[i].equals(certs[i + 1])) {
                        certChain.add(certs[i + 1].getPublicKey().getEncoded());
                    }
                } else {
                    // A failed link closes the current run and starts a new one at the next
                    // certificate; a run string already recorded is not added again, so a repeated
                    // signer appears once.
                    String pk = getPubkeySha1List(certChain);
                    if (!pubkeyList.contains(pk)) {
                        pubkeyList.add(pk);
                    }
                    certChain.clear();
                    certChain.add(certs[i + 1].getPublicKey().getEncoded());
                }
            }
            // The last open run is flushed here, since the loop only records runs at a break.
            if (certChain.size() > 0) {
                String pk = getPubkeySha1List(certChain);
                if (!pubkeyList.contains(pk)) {
                    pubkeyList.add(pk);
                }
            }

            int size = pubkeyList.size();
            String[] pkeyArr = new String[size];
            pubkeyList.toArray(pkeyArr);
            // Sorting by the first fingerprint of each run (before any comma) makes the output
            // independent of the order the signatures arrived in; e.g. "B1,B2" and "A1" become
            // "A1;B1,B2".
            if (size > 1) {
                Arrays.sort(pkeyArr, new Comparator<String>() {
                    @Override
                    public int compare(String pk1, String pk2) {
                        pk1 = pk1.contains(",") ? pk1.split(",")[0] : pk1;
                        pk2 = pk2.contains(",") ? pk2.split(",")[0] : pk2;
                        return pk1.compareTo(pk2);
                    }
                });
            }
            for (int i = 0; i < size; i++) {
                sb.append(pkeyArr[i]);
                if (i != size - 1) { // Add ";" except the last one
                    sb.append(";");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Retrieve public key string failed", e);
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * True only when cert's signature checks out with the issuer's public key; a null argument or
     * any verification exception gives false.
     */
    private static boolean verifyCert(Certificate cert, Certificate issuer) {
        if (cert == null || issuer == null) {
            return false;
        }
        PublicKey subPK = issuer.getPublicKey();
        boolean verify = false;
        try {
            cert.verify(subPK);
            verify = true;
        } catch (Exception e) {
            Log.e(TAG, "Verify Cert failed:", e);
        }
        return verify;
    }

    // Orders the certificates into an issuer chain; null when a link does not verify
    private static List<Certificate> SortCertChain(List<Certificate> certs) {
        try {
            // Null, empty and single-certificate lists are returned as given.
            if (certs == null || certs.size() <= 1) {
                return certs;
            }

            // Works on a copy so the caller's list is not changed. Starting from the first
            // certificate, each pass pulls one remaining certificate that is either the issuer of
            // the current last (appended) or issued by the current first (prepended), matching by
            // DN only.
            List<Certificate> certList = new ArrayList<>(certs);
            List<Certificate> sortedChain = new ArrayList<>();
            sortedChain.add(certList.get(0));
            certList.remove(0);

            int origSize;
            do {
                X509Certificate curFirst = (X509Certificate) sortedChain.get(0);
                X509Certificate curLast = (X509Certificate) sortedChain.get(sortedChain.size() - 1);
                origSize = certList.size();
                for (int i = 0; i < certList.size(); i++) {
                    X509Certificate tmp = (X509Certificate) certList.get(i);
                    if (curLast.getIssuerDN().equals(tmp.getSubjectDN())) {
                        sortedChain.add(tmp);
                        certList.remove(i);
                        break;
                    }
                    if (tmp.getIssuerDN().equals(curFirst.getSubjectDN())) {
                        sortedChain.add(0, tmp);
                        certList.remove(i);
                        break;
                    }
                }
            } while (origSize != certList.size());

            // Signatures are checked only now: each element must verify with the next one's key,
            // so the list runs leaf first toward the root, and one failing link makes the whole
            // result null.
            for (int i = 0; i < sortedChain.size() - 1; i++) {
                Certificate cert = sortedChain.get(i);
                if (!verifyCert(cert, sortedChain.get(i + 1))) {
                    return null;
                }

            }
            return sortedChain;
        } catch (Exception e) {
            Log.e(TAG, "Get sorted chain failed,cert count=" + certs.size());
        }
        return null;
    }

    /**
     * Decodes each Signature's bytes as an X.509 certificate, keeping the input order; if any
     * single one fails to parse, the whole result is null.
     */
    private static Certificate[] getCertFromSig(Signature[] signs) {
        if (signs == null || signs.length == 0) {
            return null;
        }

        Certificate[] result = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate[] certs = new Certificate[signs.length];
            int i = 0;

            for (Signature signature : signs) {
                try (ByteArrayInputStream in = new ByteArrayInputStream(signature.toByteArray())) {
                    certs[i] = cf.generateCertificate(in);
                }
                ++i;
            }
            result = certs;
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Get Cert From Sig failed.");
        }
        return null;
    }

    /**
     * Probes whether ZipFile can open the archive; getPackageInfo reuses the answer to choose
     * random-access or streaming reads in the other helpers.
     */
    private static Boolean canLoadWithZipFile(File file) {
        try (ZipFile ignored = new ZipFile(file)) {
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Can not Load With Zip File:" + file);
        }
        return false;
    }

    /**
     * Produces a hex digest for classes.dex. It first looks for a digest in the classes.dex
     * section of META-INF/MANIFEST.MF and keeps it only for SHA1 or SHA-256; otherwise it hashes
     * classes.dex itself with SHA-1. It returns null for a null file or on an outer failure, and
     * "" when neither source yields a value.
     */
    private static String getDexDig(File file, boolean canLoadWithZipFile) {
        if (file == null) return null;
        ZipInputStream zf0 = null;
        FileInputStream fis0 = null;
        ZipFile zf1 = null;
        LineNumberReader lnr = null;

        String dexDig = "";
        String srcDig = "";
        String result = null;

        try {
            try {
                if (canLoadWithZipFile) {
                    zf1 = new ZipFile(file);
                    ZipEntry mfEntry = zf1.getEntry("META-INF/MANIFEST.MF");
                    ZipEntry dexEntry = zf1.getEntry("classes.dex");

                    // The manifest is read only when both entries exist; otherwise lnr stays null,
                    // the scan is skipped and the hashing fallback runs.
                    if (mfEntry != null && dexEntry != null) {
                        lnr = new LineNumberReader(new InputStreamReader(zf1.getInputStream(mfEntry)));
                    } else {
                        lnr = null;
                    }
                } else {
                    fis0 = new FileInputStream(file);
                    zf0 = new ZipInputStream(fis0);
                    ZipEntry ze0 = null;
                    // Advances the stream to the manifest entry; after this, reading zf0 yields
                    // only that entry's bytes.
                    do {
                        ze0 = zf0.getNextEntry();
                    } while (ze0 != null && !ze0.getName().equals("META-INF/MANIFEST.MF"));
                    if (ze0 == null) {
                        lnr = null;
                    } else {
                        lnr = new LineNumberReader(new InputStreamReader(zf0));
                    }
                }
                // Runs at most once through the classes.dex section: it skips lines until "Name:
                // classes.dex", scans that section's attributes until the next "Name: " line, then
                // leaves.
                while (lnr != null) {
                    String line = null;
                    line = lnr.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!line.startsWith(DEX_NAME)) {
                        continue;
                    }
                    while (true) {
                        line = lnr.readLine();
                        if (line == null) break;
                        if (line.startsWith(NAME)) break;
                        Matcher mch = DEX_DIG_PATTERN.matcher(line);
                        if (mch != null && mch.find()) {
                            srcDig = mch.group(1);
                            String dig = mch.group(2);
                            // For algorithms other than SHA1 and MD5, the value may continue on
                            // the following manifest line because of JAR line wrapping; that line
                            // is trimmed and appended unless it is another Digest attribute.
                            if (srcDig != null
                                    && (!srcDig.equalsIgnoreCase("SHA1")
                                    && !srcDig.equalsIgnoreCase("MD5"))) {
                                line = lnr.readLine();
                                if (line != null && !line.contains("Digest")) {
                                    dig += line.trim();
                                }
                            }
                            // The first attribute whose value decodes to non-empty bytes is kept;
                            // an empty decode keeps scanning the section.
                            byte[] dexDigs = Base64.decode(dig, Base64.DEFAULT);
                            if (dexDigs.length > 0) {
                                dexDig = toHexString(dexDigs);
                                break;
                            }
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:", e);
                // Clearing the algorithm after a read failure forces the hashing fallback below.
                srcDig = "";
            }
            if (zf0 != null) {
                zf0.close();
            }

            // The manifest digest is kept only for SHA1 and SHA-256, otherwise classes.dex is hashed
            if (dexDig.length() != 0 && srcDig.length() != 0
                    && (srcDig.equalsIgnoreCase("SHA1") || srcDig.equalsIgnoreCase("SHA-256"))) {
                result = dexDig;
            } else {
                InputStream dis = null;
                // The stream has already passed the manifest, so the file is reopened from the
                // start to reach classes.dex.
                if (!canLoadWithZipFile) {
                    if (zf0 != null) {
                        zf0.close();
                        zf0 = null;
                    }
                    if (fis0 != null) {
                        fis0.close();
                    }
                    fis0 = new FileInputStream(file);
                    zf0 = new ZipInputStream(fis0);
                    ZipEntry ze0 = null;
                    while ((ze0 = zf0.getNextEntry()) != null) {
                        if (ze0.getName().equals("classes.dex")) {
                            dis = zf0;
                            break;
                        }
                    }
                } else {
                    if (zf1 != null) {
                        ZipEntry dexEntry = zf1.getEntry("classes.dex");
                        if (dexEntry != null) {
                            dis = zf1.getInputStream(dexEntry);
                        }
                    }
                }

                if (dis != null) {
                    MessageDigest messagedigest = null;
                    messagedigest = MessageDigest.getInstance("SHA1");
                    byte[] buffer = new byte[2048];
                    int len = 0;

                    // Reads 2 KB at a time; read returns -1 at the end of the entry, which ends
                    // the loop.
                    while ((len = dis.read(buffer)) > 0) {
                        messagedigest.update(buffer, 0, len);
                    }
                    byte[] digbts = messagedigest.digest();
                    if (digbts.length > 0) {
                        result = toHexString(digbts);
                    } else {
                        result = dexDig;
                    }
                } else {
                    result = dexDig;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            Log.e(TAG, "not a real apk file:" + file);
        } finally {
            // Closes the manifest reader and both archive handles, whichever path opened them,
            // logging close failures instead of throwing.
            if (lnr != null) {
                try {
                    lnr.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
            if (zf1 != null) {
                try {
                    zf1.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
            if (zf0 != null) {
                try {
                    zf0.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }
        return result;
    }

    /**
     * Joins the SHA-1 of each encoded key with ",", keeping list order; e.g. two keys give
     * "sha(k1),sha(k2)".
     */
    private static String getPubkeySha1List(List<byte[]> certBytes) {
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            for (int i = 0; i < certBytes.size(); i++) {
                sb.append(getSha1(certBytes.get(i)));
                if (i != certBytes.size() - 1) {
                    sb.append(",");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Retrieve public key sha1 list failed", e);
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Starts from the signature-derived fingerprint string pks and returns it unchanged unless it
     * can be rebuilt in the order of the APK's META-INF signature block files. The rebuilt string
     * is used only when each block's chain orders cleanly, each block's leaf matches a package
     * manager certificate, and every certificate is matched. In all other cases, including errors,
     * pks is returned.
     */
    private static String getPubkeySha1FromFile(File file, Signature[] signs, boolean canLoadWithZipFile) {
        ZipFile zf = null;
        String pks = getPubkeySha1(signs);
        if (pks == null) return null;

        try {
            // A comma means pks already holds a chain of two or more keys, so no reordering is
            // attempted.
            if (pks.contains(",") || pks.length() == 0) return pks;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<Certificate> certList = new ArrayList<Certificate>();
            for (Signature signature : signs) {
                try (ByteArrayInputStream in = new ByteArrayInputStream(signature.toByteArray())) {
                    certList.add(cf.generateCertificate(in));
                }
            }

            // One entry per distinct signer run; the number of block files must equal this count.
            String[] tmpArr = pks.split(";");

            List<ZipEntry> certFileList = new ArrayList<ZipEntry>();

            // For ZipFile access the block entries are collected below from zf.entries(); the
            // streaming path collects them here.
            if (canLoadWithZipFile) {
                zf = new ZipFile(file);
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    try (ZipInputStream zis2 = new ZipInputStream(fis)) {
                        ZipEntry zit = null;
                        while ((zit = zis2.getNextEntry()) != null) {
                            String filename = zit.getName();
                            if (filename.endsWith(".RSA") || filename.endsWith(".DSA") || filename.endsWith(".EC")) {
                                if (filename.startsWith("META-INF/")) {
                                    certFileList.add(zit);
                                }
                            }
                        }
                    }
                }
            }

            if (zf != null) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String filename = entry.getName();
                    if (filename.endsWith(".RSA") || filename.endsWith(".DSA") || filename.endsWith(".EC")) {
                        if (filename.startsWith("META-INF/")) {
                            certFileList.add(entry);
                        }
                    }
                }
            }

            String sortedPks = "";
            // File-based ordering is tried only when the count of .RSA/.DSA/.EC files under
            // META-INF/ equals the count of fingerprints.
            if (tmpArr.length == certFileList.size()) {
                List<CertPath> certPathList = new ArrayList<CertPath>();
                if (canLoadWithZipFile) {
                    for (ZipEntry entry : certFileList) {
                        try (InputStream is = zf.getInputStream(entry);
                             BufferedInputStream bis = new BufferedInputStream(is)) {
                            // Each block file is parsed as a PKCS7 certificate path.
                            certPathList.add(cf.generateCertPath(bis, "PKCS7"));
                        }
                    }
                } else {
                    try (FileInputStream fis = new FileInputStream(file);
                         BufferedInputStream bs = new BufferedInputStream(fis);
                         ZipInputStream zis = new ZipInputStream(bs)) {
                        ZipEntry zit = null;
                        while ((zit = zis.getNextEntry()) != null) {
                            String filename = zit.getName();
                            if (filename.endsWith(".RSA") || filename.endsWith(".DSA") || filename.endsWith(".EC")) {
                                if (filename.startsWith("META-INF/")) {
                                    certPathList.add(cf.generateCertPath(bs));
                                }
                            }
                        }
                    }
                }

                // Each block's chain is ordered leaf first, and its leaf must equal one of the
                // package manager certificates. That certificate is removed so it matches only
                // once. A chain that cannot be ordered ends the loop with certificates left
                // unmatched, so pks is returned.
                for (CertPath cp : certPathList) {
                    List certs = cp.getCertificates();
                    List<Certificate> sortedCerts = SortCertChain(certs);
                    if (sortedCerts == null || sortedCerts.size() == 0) {
                        break;
                    }
                    boolean found = false;
                    for (int i = 0; i < certList.size(); i++) {
                        if (certList.get(i).equals(sortedCerts.get(0))) {
                            certList.remove(i);
                            found = true;
                            break;
                        }
                    }
                    // A leaf missing from the signatures means the file and the package manager
                    // disagree, so the original string is kept.
                    if (!found) {
                        return pks;
                    }
                    Certificate[] cers = new Certificate[sortedCerts.size()];
                    sortedCerts.toArray(cers);
                    // Blocks keep file order, not sorted order: chains [L1,R1] and [L2] give
                    // "sha(L1),sha(R1);sha(L2)" when L1 verifies with R1.
                    if (sortedPks.length() == 0) {
                        sortedPks = getPubkeyString(cers);
                    } else {
                        sortedPks += ";" + getPubkeyString(cers);
                    }
                }
                // The rebuilt string is accepted only when every certificate from the signatures
                // was matched by some block.
                if (certList.size() == 0) {
                    return sortedPks;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get PKSha1 from file :" + file);
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        }
        return pks;
    }

    /**
     * Reports a v1 (JAR) signature when any entry under META-INF/ ends in .RSA, .DSA or .EC,
     * reading by ZipFile or ZipInputStream according to the flag.
     */
    private static boolean hasV1Sign(File file, boolean canLoadWithZipFile) {
        // Stays true when the archive cannot be opened for inspection
        boolean result = true;
        if (canLoadWithZipFile) {
            try (ZipFile zf = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                result = false;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String filename = entry.getName();
                    if (filename.endsWith(".RSA") || filename.endsWith(".DSA") || filename.endsWith(".EC")) {
                        if (filename.startsWith("META-INF/")) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                Log.e(TAG, "Cannot load with ZipFile:" + file);
            }
        } else {
            try (FileInputStream fis = new FileInputStream(file);
                 ZipInputStream zis = new ZipInputStream(fis)) {
                result = false;
                ZipEntry zit = null;
                while ((zit = zis.getNextEntry()) != null) {
                    String filename = zit.getName();
                    if (filename.endsWith(".RSA") || filename.endsWith(".DSA") || filename.endsWith(".EC")) {
                        if (filename.startsWith("META-INF/")) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                Log.e(TAG, "Cannot load with ZipInputStream:" + file);
            }
        }
        return result;
    }

    /**
     * Fills a PackageInfo for the given package name. It returns null when the context is null or
     * when the package manager lookup throws before the object is created. A failure after
     * creation returns the partly filled object, with the exception logged.
     */
    public static PackageInfo getPackageInfo(String pkgPath) {
        PackageInfo pkg = null;
        try {
            if (mContext == null) {
                Log.e(TAG, "Context is null");
                return null;
            }
            if (mPm == null) {
                mPm = mContext.getPackageManager();
            }
            android.content.pm.PackageInfo pi = null;
            // From Android P, signers come from GET_SIGNING_CERTIFICATES, otherwise from
            // GET_SIGNATURES; the same version test at setPubkeySha1 picks getApkContentsSigners
            // or signatures to match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi = mPm.getPackageInfo(pkgPath, PackageManager.GET_SIGNING_CERTIFICATES);
            } else
                pi = mPm.getPackageInfo(pkgPath, PackageManager.GET_SIGNATURES);
            pkg = new PackageInfo();
            pkg.setPkgName(pi.packageName);
            // An empty name is only logged; filling continues.
            if (pkg.getPkgName().length() == 0) {
                Log.e(TAG, String.format("Cannot get package from [%s]", pkgPath));
            }
            pkg.setAppLabel(pi.applicationInfo.loadLabel(mPm).toString());
            pkg.setVersionCode(pi.versionCode);
            pkg.setVersionName(pi.versionName);
            File srcfile = new File(pi.applicationInfo.sourceDir);
            // Probed once so that the fingerprint, dex digest and v1 checks all use the same
            // reading method.
            Boolean canLWZF = canLoadWithZipFile(srcfile);
            pkg.setPubkeySha1(getPubkeySha1FromFile(srcfile, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.signingInfo.getApkContentsSigners() : pi.signatures), canLWZF));
            pkg.setDexSha1(getDexDig(srcfile, canLWZF));
            pkg.setSize(srcfile.length());
            if (pkg.getSize() == 0L) {
                Log.e(TAG, String.format("Get package size 0 from [%s]", pkgPath));
            }

            // From Android R, the installer is read from InstallSourceInfo, and it is left unset
            // if that is null; older versions use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo isi = mPm.getInstallSourceInfo(pi.packageName);
                if (isi != null) {
                    pkg.setPkgInstaller(isi.getInstallingPackageName());
                }
            } else
                pkg.setPkgInstaller(mPm.getInstallerPackageName(pi.packageName));
            // The v2 check is given the APK path rather than the opened file.
            pkg.setV2Sign(ApkSignatureSchemeV2.hasSignature(pi.applicationInfo.sourceDir));
            pkg.setV1Sign(hasV1Sign(srcfile, canLWZF));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "exception:", e);
        } catch (Exception e) {
            Log.e(TAG, "Runtime issue:", e);
        }
        return pkg;
    }
}
