/*
 * Finds signing certificates on device storage by walking NPKI/<vendor>/User/<folder>/ for each
 * VENDORS name and keeping the folders that hold both signPri.key and signCert.der. scan clears
 * and refills the static found list shared by every instance, and readCertInfo builds each
 * CertInfo from the X.509 parser plus a native CERT_INFO query. loadRootCerts separately reads six
 * root certificates from the app assets into a static list.
 */
package com.obvatra.IFTCrypto.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.obvatra.IFTCrypto.InfoTecJni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CertFinder
{
    String className = this.getClass().getSimpleName().trim();
    /**
     * Shared by all instances and rebuilt by scan; each entry's index equals its position here.
     */
    protected static ArrayList<CertInfo> found = new ArrayList<>();
    protected static boolean scanned = false;
    X509Certificate certificate = null;

    protected static ArrayList<X509Certificate> rootCerts = new ArrayList<>();
    protected static boolean rootsLoaded = false;

    /**
     * Folder names looked up under NPKI/, in this order; the matching name is stored as the
     * certificate's issuerName.
     */
    public static final String[] VENDORS = {"yessign", "CrossCert", "SignKorea", "TradeSign", "KICA", "NCASign" };

    /**
     * Callers get a copy of the list, so adding or removing entries does not touch found, but
     * edits to an entry do.
     */
    public ArrayList<CertInfo> getCertInfos(){
        scan();

        ArrayList<CertInfo> x = new ArrayList();
        for (int i=0; i<found.size(); ++i){
            x.add(found.get(i));
        }
        return x;
    }

    public boolean accepts(String policyOid){
        return false;
    }

    /**
     * Returns null when certFile is null or missing, or when reading or parsing it throws
     * IOException or CertificateException, since ci is only created after the certificate parses.
     */
    public CertInfo readCertInfo(String vendor, File keyFile, File certFile){
        InfoTecJni jni = new InfoTecJni();

        CertInfo ci = null;

        try {
            if (certFile == null || certFile.exists() != true) return ci;

            FileInputStream fis = new FileInputStream(certFile);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
            fis.close();

            ci = new CertInfo();
            ci.certPath = certFile.getAbsolutePath();
            if (keyFile!=null) {
                ci.keyPath = keyFile.getAbsolutePath();
            }

            // For each native reply line but the last whose name contains Policy, the trimmed text
            // between the first and second colon becomes policy; a later match overwrites an
            // earlier one.
            String info = jni.cryptoGate("CERT_INFO", ci.certPath, "", "", "INFO", "", "");
            String[] info_lines = info.split("\n");
            for( int i=0; i<info_lines.length-1; i++){
                String[] tokens = info_lines[i].split(":");
                if (tokens[0].indexOf("Policy")>=0){ ci.policy = tokens[1].trim(); }
            }

            ci.serialNumber = x509.getSerialNumber().toString();
            ci.subjectDN = x509.getSubjectDN().toString();
            ci.subjectName = x509.getSubjectDN().getName();
            ci.issuerDN = x509.getIssuerDN().toString();
            ci.issuerName = vendor;

            // Dates are written as year.month.day in the default time zone, with US digits.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
            ci.notBefore = sdf.format(x509.getNotBefore());
            ci.notAfter = sdf.format(x509.getNotAfter());
        }
        catch (IOException e) {}
        catch (CertificateException e) {}

        return ci;
    }

    /**
     * Uses external storage when it is mounted, otherwise the system root directory.
     */
    public static File getStorageRoot(){
        String externalStorageState = Environment.getExternalStorageState();
        File path = null;
        if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getRootDirectory();
        } else {
            path = Environment.getExternalStorageDirectory();
        }

        return path;
    }

    /**
     * Matches a child named User in any letter case and keeps its real spelling, so user gives
     * vendorDir/user/; with no match or an unreadable folder it falls back to vendorDir/User/.
     */
    private String findUserDir(String vendorDir){
        File f = new File(vendorDir);
        File[] files = f.listFiles();

        for( int i=0; files != null && i<files.length; i++) {
            if ("USER".equals(files[i].getName().toUpperCase())){
                return vendorDir+"/"+files[i].getName()+"/";
            }
        }

        return vendorDir+"/User/";
    }

    private int scan(){
        File storageRoot = getStorageRoot();
        // A null root returns the previous count without clearing found.
        if (storageRoot==null) return found.size();

        found.clear();
        scanned = true;

        String npkiRoot = storageRoot.getAbsolutePath()+"/NPKI/";

        for( int i=0; i<VENDORS.length; i++) {
            if ((new File(npkiRoot+VENDORS[i])).exists()!=true) continue;

            String vendorRoot = findUserDir(npkiRoot+VENDORS[i]);
            File vendorDir = new File(vendorRoot);
            if (vendorDir==null) continue;
            if (vendorDir.exists()!=true) continue;
            if (vendorDir.isDirectory()!=true) continue;

            File[] subFiles = vendorDir.listFiles();
            if (subFiles==null) continue;

            // Every subfolder of the User folder is a candidate; loose files are skipped, and both
            // files must exist before parsing.
            for( int j=0; j<subFiles.length; ++j) {
                if (subFiles[j].isDirectory()!=true) continue;

                String keyPath = subFiles[j].getAbsolutePath() + "/signPri.key";
                String certPath = subFiles[j].getAbsolutePath() + "/signCert.der";

                File keyFile = new File(keyPath);
                File certFile = new File(certPath);

                if (keyFile.exists()!=true) continue;
                if (certFile.exists()!=true) continue;

                CertInfo ci = readCertInfo(VENDORS[i], keyFile, certFile);

                // Entries that fail to parse are dropped before an index is given, so indexes stay
                // 0 to size-1 with no gaps.
                if (ci!=null) {
                    ci.index = found.size();
                    found.add(ci);
                }
            }
        }

        return found.size();
    }

    /**
     * rootsLoaded is set only after all six certificates load; if one throws, the flag stays false
     * and the next call reads all six again, appending them after those already in rootCerts.
     */
    private ArrayList<X509Certificate> loadRootCerts(Context c) throws IOException, CertificateException {
        if (rootsLoaded==false){

            AssetManager am = c.getAssets();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            X509Certificate root1 = (X509Certificate) factory.generateCertificate(am.open("certstorage/root/143f06757a32fb4a04efe58ae847a92e28462f81/cert.der"));
            rootCerts.add(root1);

            X509Certificate root2 = (X509Certificate) factory.generateCertificate(am.open("certstorage/root/2df9c06ae840c62438fb338257ebd9dc0f95a0b2/cert.der"));
            rootCerts.add(root2);

            X509Certificate root3 = (X509Certificate) factory.generateCertificate(am.open("certstorage/root/5e8d54cd0953a9279f79a5ee62b6702271a08bd9/cert.der"));
            rootCerts.add(root3);

            X509Certificate root4 = (X509Certificate) factory.generateCertificate(am.open("certstorage/root/cc22a24b26870ae00fcada35ed6904bcc43c68d2/cert.der"));
            rootCerts.add(root4);

            X509Certificate root5 = (X509Certificate) factory.generateCertificate(am.open("certstorage/root/e76d641b04091c92f9cb5c47b95f09339926eb44/cert.der"));
            rootCerts.add(root5);

            X509Certificate root6 = (X509Certificate) factory.generateCertificate(am.open("certstorage/root/ef6ae6aa613c3d225296fc08dff93cca47512ce0/cert.der"));
            rootCerts.add(root6);

            rootsLoaded=true;
        }

        return rootCerts;
    }

    public ArrayList<CertInfo> getCertInfosWith(InfoTecJni jni){
        scan();

        ArrayList<CertInfo> x = new ArrayList();
        for (int i=0; i<found.size(); ++i){
            x.add(found.get(i));
        }
        return x;
    }

    public X509Certificate getCertificate(){
        return certificate;
    }

    /**
     * Because found is static, this empties the list for every instance until the next scan.
     */
    public void reset(){
        scanned = false;
        found.clear();
    }

    public String getSignatureAlgorithm(){
        if (certificate==null) return "";
        return certificate.getSigAlgName();
    }
}
