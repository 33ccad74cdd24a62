/*
 * Plain holder for one certificate found on storage, filled by CertFinder.readCertInfo; index is
 * its position in CertFinder's found list, and the string fields start empty except the two paths.
 */
package com.obvatra.IFTCrypto.util;

public class CertInfo
{
    public int index;
    public String certPath = null;
    public String keyPath = null;
    public String subjectDN = "";
    public String subjectName = "";
    public String issuerDN = "";
    public String issuerName = "";
    public String notBefore = "";
    public String notAfter = "";
    public String serialNumber = "";
    public String policy = "";

    public String extra1 = "";
    public String extra2 = "";

    /**
     * Builds brace-wrapped key="value" pairs, each prefixed by a tab, with policy under the key
     * oid; values are not escaped, a null path prints as null, and extra1 and extra2 are left out.
     */
    public String toDescription(){
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\t\"index\"=\""+index+"\",");
        sb.append("\t\"certPath\"=\""+certPath+"\",");
        sb.append("\t\"keyPath\"=\""+keyPath+"\",");
        sb.append("\t\"subjectDN\"=\""+subjectDN+"\",");
        sb.append("\t\"subjectName\"=\""+subjectName+"\",");
        sb.append("\t\"issuerDN\"=\""+issuerDN+"\",");
        sb.append("\t\"issuerName\"=\""+issuerName+"\",");
        sb.append("\t\"notBefore\"=\""+notBefore+"\",");
        sb.append("\t\"notAfter\"=\""+notAfter+"\",");
        sb.append("\t\"serialNumber\"=\""+serialNumber+"\",");
        sb.append("\t\"oid\"=\""+policy+"\"");
        sb.append("}");

        return sb.toString();
    }
}
