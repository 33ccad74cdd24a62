/*
 * Runs a scripted engine job. startEngine takes a JSON request, or XML wrapped in <root>, resolves
 * a signing certificate and chooses a script host. It then gathers an organisation's index script
 * plus env.js and jQuery, reusing copies in app-private storage when they pass content checks, and
 * hands everything to the InfoTecJni object's startEngine. Results and failures come back as JSON
 * strings with errYn and errMsg rather than as exceptions. Every method shares the pkiCrypto
 * instance, which a constructor or setContext must initialise first. DATA_HOST and certList are
 * static, so the chosen host and the first certificate scan outlive any one instance.
 */
package com.obvatra.IFTCrypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.obvatra.IFTCrypto.util.CertFinder;
import com.obvatra.IFTCrypto.util.CertInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"}) 
public class iftCoreEnV2
{
	private Context mContext = null;
	private InfoTecCoreCompelete mListener = null;
	// Filled by startEngine only while it is empty, so the first CertFinder scan is reused by
	// every later run and instance. getCertList never reads or refreshes it.
	private static ArrayList<CertInfo> certList = new ArrayList<CertInfo>();
	
	// Scripts are fetched from DATA_HOST plus a file name, so the value must end with a path
	// separator. When it comes from iftUrl, "dev/" or "v3/" is appended directly, so iftUrl itself
	// must end with "/".
	public static String DATA_HOST = "";
	public void setTimeout(int i) { }
	private int soTimeout = -1;

	public void setSoTimeout(int i) {
		soTimeout = i;
	}
	
	public void setLogLevel(int i) { }
	
	private String mLicense = "";
	
	public void setLicense(String inLicense){
		mLicense = inLicense;
	}
	
	// Shared by every method for HTTP, file decryption, JSON conversion and certificate
	// operations. The constructors and setContext bind it to the Context and listener through
	// init.
	InfoTecJni pkiCrypto = new InfoTecJni();
	
    private String   encryptedTokenA   = "QTUEheWyL4T8J06K90kLpQ==";
    private String   encryptedTokenB   = "+/xU26llOxY/KOQGAiiH9Hl476lZo/cy68FEzdqGewc=";
    // Host prefixes are kept in this encoded form and decoded at run time in startEngine through
    // iftDecrypt with the "9999" selector. The devMode value decides which one is used.
    private String   encryptedHostDev   = "LW0ysb1OJA6/lLxdmajxn5+DFFi+ziX62P8nJ3iQVPRa+DoJBNwhxTt834B+tPTx";
    private String   encryptedHostV2   = "g3/Sw7DSdX0qOZi5CJneGBD6dd16ga+0cZsk2ZAVQ1AwWUIco51P8JQGvGE/yDp3";
    private String   encryptedHostProd   = "g3/Sw7DSdX0qOZi5CJneGILyIEa31qdhFGWcA8L0LZAwWUIco51P8JQGvGE/yDp3"; 
    private String   encryptedHostTest   = "g3/Sw7DSdX0qOZi5CJneGKMXHN4YNYHO6k4ca/Qyjl1QPnEDQpqpxCTNQH0Q55GJ";

  	// With no Context this reports online, so callers skip the network check rather than fail.
  	// Otherwise a connected or connecting state on either Wi-Fi or mobile counts as online. If
  	// getNetworkInfo returns null for a network type, the NullPointerException is caught and the
  	// result is false.
  	private boolean isOnline() {
  		
		try{
			
			if(mContext == null)
				return true;
			
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

	        //check for wifi
	        NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
	                return true;
	        }

	        //check for mobile data
	        NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
	                return true;
	        }
	        
			return false;
		}catch(NullPointerException e){
			return false;
		}
          
	}
  	
  	// Passes a fixed first argument to iftEncParam. Any exception becomes "", so callers cannot
  	// tell a failure from an empty result.
  	public String iftEncPrarm(String param){
  		String ret = "";
  		try{
  			ret = pkiCrypto.iftEncParam("xFVB8XfG5cWzGYwanJ6ymsd==", param);
  		}
  		catch(Exception e){
  			ret = "";
  		}
  		
  		return ret;
  	}
  	
  	// Uses the same fixed first argument as iftEncPrarm, with an empty third argument. Failure
  	// returns "".
  	public String iftDecPrarm(String param){
  		String ret = "";
  		try{
  			ret = pkiCrypto.iftDecParam("xFVB8XfG5cWzGYwanJ6ymsd==", param, "");
  		}
  		catch(Exception e){
  			ret = "";
  		}
  		
  		return ret;
  	}
  	
  	// Both arguments go straight through with an empty third argument, and exceptions become "".
  	public String iftDecryptExt(String param, String param2){
  		String ret = "";
  		try{
  			ret = pkiCrypto.iftDecryptExt(param, param2, "");
  		}
  		catch(Exception e){
  			ret = "";
  		}
  		
  		return ret;
  	}
  	
  	
	// A null context leaves mContext null and pkiCrypto uninitialised. isOnline then returns true
	// and the script-file helpers return "" or do nothing.
	public iftCoreEnV2(Context context) {
		
		if(context != null){
			mContext = context;
			pkiCrypto.init(mContext, null);
		}
	}

	// Both arguments must be non-null. If either is null, nothing is stored and init is not
	// called.
	public iftCoreEnV2(Context context, InfoTecCoreCompelete listener) {
		
		if(context != null && listener != null){
			mContext = context;
			mListener = listener;
			pkiCrypto.init(mContext, mListener);
		}
	}

	// Unlike the constructors, this has no null check and always re-runs init, even with null
	// arguments.
	public void setContext(Context context, InfoTecCoreCompelete listener) {
		
		mContext = context;
		mListener = listener;

		pkiCrypto.init(mContext, mListener);
	}	
	
	public void TaskProgress(boolean isP, String msg){}
	public void onNetworkError(){}
	
	public void delScript(String name){
		try{
			// Private app files cannot contain path separators, so "/" becomes "." here and in the
			// save and load helpers. For example, "lib/env.js" is stored as "lib.env.js". Errors,
			// including a null mContext, are swallowed.
			String fName = name.replaceAll("/", ".");
			mContext.deleteFile(fName);
		}
		catch(Exception e){
			
		}
	}
	
	// Overwrites the file with content encoded in the platform default charset. Every failure is
	// ignored, and because the old copy is deleted first, a failed open or write can leave no file
	// at all.
	public void saveScript(String content, String name){
		try{
			if(mContext != null){
				
				FileOutputStream outputStream;
				
	    	    String fName = name.replaceAll("/", ".");
	    	    mContext.deleteFile(fName);
				
		        try {
					outputStream = mContext.openFileOutput(fName, Context.MODE_PRIVATE);
					outputStream.write(content.getBytes());
					outputStream.close();
					
				} catch (Exception e) {
				}
			}
		}
		catch(Exception e){
			
		}
	}
	
  	public String loadScript(String name){
  		try{
  			String retVal = "";
  			
  			if(mContext == null)
  				return retVal;
  			
  		    String fName = name.replaceAll("/", ".");
  			
  	   		FileInputStream input = null;
  	   		
  	        try {
  	        	input = mContext.openFileInput(fName);
  	            
  				InputStreamReader inputStreamReader = new InputStreamReader(input);
  				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
  				StringBuilder sb = new StringBuilder();
  				String line;
  				while ((line = bufferedReader.readLine()) != null) {
  					sb.append(line + "\r\n");
  				}
  				
  				retVal = sb.toString();
  				
  				if(retVal.indexOf("function") <= -1 && retVal.indexOf(".js") <= -1)	// es script가 아닌설정 파일인경우 복기화 수행
  					retVal = pkiCrypto.iftDecrypt("9999", retVal, "");
  				
  				input.close();
  				
  	        } catch (FileNotFoundException e) {
  	        	retVal = e.getMessage();
  	        } catch (IOException e) {
  	        	retVal = e.getMessage();
  	        }
  	        
  			return retVal;
  		}
  		catch(Exception e){
  			return e.getMessage();
  		}
  	}  
  	
  	
  	// Lines are concatenated with no separators and no decryption. A missing file returns "", and
  	// other unexpected exceptions return their message.
  	public String loadVerScript(String name){
  		try{
  			String retVal = "";
  			
  			if(mContext == null)
  				return retVal;
  			
  		    String fName = name.replaceAll("/", ".");
  			
  	   		FileInputStream input = null;
  	   		retVal = null;
  	   		
  	        try {
  	        	input = mContext.openFileInput(fName);
  	            
  				InputStreamReader inputStreamReader = new InputStreamReader(input);
  				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
  				StringBuilder sb = new StringBuilder();
  				String line;
  				while ((line = bufferedReader.readLine()) != null) {
  					sb.append(line);
  				}
  				
  				retVal = sb.toString();
  				
  				input.close();
  				
  	        } catch (FileNotFoundException e) {
  	        	retVal = "";
  	        } catch (IOException e) {
  	        	// 읽기 중 실패하면 null, 닫기 실패면 읽은 내용을 반환
  	        }
  	        
  			return retVal;
  		}
  		catch(Exception e){
  			return e.getMessage();
  		}
  	}
  	
  	
	public boolean checkScript(String domain, String name) {
		
		try{
		
			boolean ret = false;
			
			// The local copy is compared in its separator-free form against the raw HTTP body. A
			// null from loadVerScript throws on equals, and the outer catch turns that into false.
			String localCon = loadVerScript(name + ".ift");
			String dataCon = "";
			
			dataCon = pkiCrypto.httpRequest(domain + name + ".ift", "GET", "", "", "", "");
			
			// On a mismatch the remote body replaces the local file and false is returned, so the
			// next call with unchanged remote content returns true.
			if(localCon.equals(dataCon))
				ret = true;
			else
				saveScript(dataCon, name + ".ift");
			
			return ret;
		}
		catch(Exception e){
			return false;
		}
	}	
	
	// Ignores its input and always returns the fixed success JSON.
	public String inizEngine(String jsonData) {
		return "{\"errYn\":\"N\",\"errMsg\":\"정상\"}";
	}
	
	// Reads the whole file into memory in 8 KB chunks. The result is Base64 with the DEFAULT flag,
	// which wraps lines. If the file is missing, is stays null, read throws, and the outer catch
	// returns the path unchanged. An IOException partway through encodes only the bytes read so
	// far.
	public String fileToBase64(String path) {

		try{
			InputStream is = null;
			try {
				is = new FileInputStream(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			byte[] bytes;
			byte[] buffer = new byte[8192];
			int bytesRead;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				while ((bytesRead = is.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			bytes = output.toByteArray();

			return Base64.encodeToString(bytes, Base64.DEFAULT);
		}
		catch(Exception e){
			return path;
		}
	
	}
	
	public String startEngine(String jsonData){
		
		try{
		
			// Returns before any parsing or download when isOnline reports no connection.
			if(isOnline() == false)
				return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-N01] 네트워크 접속에 실패했습니다. 네트워크 상태를 확인 하신 후 다시 시도해 주십시오.\"}";
			
			JSONObject obj = null;
			
			String ver = "V2";
			
			String name = "";
			
			String engMethod = "GET_DEC";
			
	        // Input containing "<root>" has both root tags stripped. The inner XML is converted
	        // through xml2json and then parsed as JSON like any other request.
	        if(jsonData.indexOf("<root>") > -1){
				
				String rootdt = jsonData.replaceAll("<root>", "");
				rootdt = rootdt.replaceAll("</root>", "");	
				
				jsonData = pkiCrypto.xml2json(rootdt);
			}
	        
            // A JSONException here is only printed. obj can stay null, name stays "" and DATA_HOST
            // keeps its previous value. The run then ends at obj.toString() with ENGINE-002,
            // unless a download check returns an error first.
            try {
            	
            	obj = new JSONObject(jsonData);
            	
            	obj.put("engVer",ver);
            	
            	String orgCd_ = obj.getString("orgCd");
            	
            	// The rewrite affects only the script name, not the orgCd sent to the engine. For
            	// example, "bank01" becomes "pbk01" and the script name becomes "pbk01.index.js".
            	orgCd_ = orgCd_.replaceAll("bank", "pbk");
            	orgCd_ = orgCd_.replaceAll("card", "pcd");
            	
            	if(obj.has("logLevel")) {
            		// logLevel is a field on the shared pkiCrypto, so a value set here stays in
            		// force for later calls that do not send logLevel.
            		pkiCrypto.logLevel = obj.getString("logLevel");	
            	}
            	
            	pkiCrypto.displayLog("시작");
            	Thread.sleep(100);
            	
            	if(obj.has("certNm")) {
					
					CertFinder find = null;
					String findKey = "";
					
					try {	
					
						findKey = obj.getString("certNm");
						// Both real newlines and the two-character sequence backslash-n are
						// removed before the Base64 decode. The decoded UTF-8 text becomes the
						// search key, and any decode error returns ENGINE-204.
						findKey = findKey.replace("\n", "").replace("\\n", "");
						findKey = new String(Base64.decode(findKey, Base64.DEFAULT), "UTF-8");
									
					} catch (Exception ex) {
						return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-204] 인증서 파일을 찾을 수 없습니다.(" + ex.getMessage() + ")\"}";
					}
					
					if(certList.size() <= 0) {
						
						find = new CertFinder();
						find.reset();
						
						certList = find.getCertInfosWith(this.pkiCrypto);
					}
					
					boolean ifExist = false;
					
					// Matching ignores case. The key may appear anywhere in certPath, or equal
					// subjectDN or subjectName exactly. For example, the key "abc" matches a path
					// containing "ABC". The first match wins and overwrites any signCert and
					// signPri already in the request.
					for (int i = 0; i < certList.size(); i++) {
	
						if(certList.get(i) != null && 
								(	certList.get(i).certPath.toUpperCase().indexOf(findKey.toUpperCase()) > -1
									|| certList.get(i).subjectDN.toUpperCase().equals(findKey.toUpperCase())
									|| certList.get(i).subjectName.toUpperCase().equals(findKey.toUpperCase())
								)){
							obj.put("signCert", certList.get(i).certPath);
							obj.put("signPri", certList.get(i).keyPath);
							
							ifExist = true;
							
							break;
						}		
					}
					
					if(ifExist == false)
						return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-205] 인증서 파일을 찾을 수 없습니다.)\"}";
            		
            	}
            	
				// Only paths containing "NPKI" are checked on disk. Any other path is passed to
				// the engine without a check.
				if(obj.has("signCert") && obj.has("signPri")){
						
					String crtPath = obj.getString("signCert");
					String crtKPath = obj.getString("signPri");
					
					if(crtPath.indexOf("NPKI") > -1 && new File(crtPath).exists() == false)
						return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-201] 인증서 파일을 찾을 수 없습니다.\"}";
					
					if(crtKPath.indexOf("NPKI") > -1 && new File(crtKPath).exists() == false)
						return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-202] 인증서 파일을 찾을 수 없습니다.\"}";
				}
          		
				// Host priority works like this. A supplied iftUrl wins, with "dev/" appended when
				// devMode is "T" and "v3/" otherwise. Without iftUrl, devMode "D" uses the decoded
				// dev host and switches engMethod to plain GET. "T" uses the test host and also
				// writes it back as iftUrl for the engine. Anything else uses the prod host. Every
				// branch uses the same script name.
				if (obj.has("iftUrl")) {
					DATA_HOST = obj.getString("iftUrl");
					if (obj.has("devMode") && obj.getString("devMode").equals("T") == true) {
						DATA_HOST += "dev/";
						name = orgCd_ + ".index.js";
					}else {
						DATA_HOST += "v3/";
						name = orgCd_ + ".index.js"; // pbk.index.js
					}
				} else if(obj.has("devMode") && obj.getString("devMode").equals("D") == true){
					DATA_HOST = pkiCrypto.iftDecrypt("9999", encryptedHostDev, "");
					name = orgCd_ + ".index.js";
					engMethod = "GET";
				}else{
					if (obj.has("devMode") && obj.getString("devMode").equals("T") == true) {
						DATA_HOST = pkiCrypto.iftDecrypt("9999", encryptedHostTest, "");
						obj.put("iftUrl", DATA_HOST);
						name = orgCd_ + ".index.js";
					} else {
						DATA_HOST = pkiCrypto.iftDecrypt("9999", encryptedHostProd, "");
						name = orgCd_ + ".index.js";
					}
				}           		

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
			
            String postParams = "";
        	
        	String cnt = "";
        	// The index script is requested with engMethod. If the body is empty or lacks
        	// "function", it is requested exactly once more before the caches are checked.
        	cnt = pkiCrypto.httpRequest(DATA_HOST + name, engMethod, postParams, "", "", "");
        	
        	if(cnt.equals("") || cnt.indexOf("function") == -1){
        		cnt = pkiCrypto.httpRequest(DATA_HOST + name, engMethod, postParams, "", "", "");
        	}
        	
        	String script = "";
        	String envScript = loadScript("env.js");
        	
        	String jquery = "";
        	String jquery_cnt = loadScript("jquery-1.11.2.min.js");
			
    		if(envScript.equals("") || envScript.indexOf("CLOSURE_END") == -1 || envScript.indexOf("Envjs core-env.1.2.13") == -1 || !envScript.startsWith("/*")){
    			
    			envScript = pkiCrypto.httpRequest(DATA_HOST + "env.js", "GET", "", "", "", "");
    			saveScript(envScript, "env.js");
    		}
			
    		if(jquery_cnt.equals("") || jquery_cnt.indexOf("jQuery v1") == -1 || !jquery_cnt.startsWith("/*")){
    			
    			jquery_cnt = pkiCrypto.httpRequest(DATA_HOST + "jquery-1.11.2.min.js", "GET", "", "", "", "");
    			saveScript(jquery_cnt, "jquery-1.11.2.min.js");
    		}
    		
        	try{
        	
        		if(envScript.equals("") || envScript.indexOf("CLOSURE_END") == -1){
        			envScript = pkiCrypto.httpRequest(DATA_HOST + "env.js", "GET", "", "", "", "");
        			
        			if(envScript.equals("") || envScript.indexOf("CLOSURE_END") == -1)
            			return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-020] 네트워크 연결에 실패했습니다. 잠시후 다시 시도해 주십시오.\"}";
        		}
        	
        		if(jquery_cnt.equals("") || jquery_cnt.indexOf("jQuery v1") == -1){
        			jquery_cnt = pkiCrypto.httpRequest(DATA_HOST + "jquery-1.11.2.min.js", "GET", "", "", "", "");
        			
        			if(jquery_cnt.equals("") || jquery_cnt.indexOf("jQuery v1") == -1)
            			return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-021] 네트워크 연결에 실패했습니다. 잠시후 다시 시도해 주십시오.\"}";
        		}
        		
            	// "startEngine" is a stricter marker than the earlier "function" test, so a body
            	// that passed that test can still trigger one last fetch here and then ENGINE-022.
            	if(cnt.equals("") || cnt.indexOf("startEngine") == -1){
            		cnt = pkiCrypto.httpRequest(DATA_HOST + name, engMethod, postParams, "", "", "");
        			if(cnt.equals("") || cnt.indexOf("startEngine") == -1)
            			return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-022] 네트워크 연결에 실패했습니다. 잠시후 다시 시도해 주십시오.\"}";

            	}
            	
            	String jStr = obj.toString();
            	
            	// Sends the request JSON, now carrying engVer and possibly signCert, signPri or
            	// iftUrl, together with the three script bodies. An empty result is reported as
            	// ENGINE-001.
            	script = pkiCrypto.startEngine(jStr, cnt, envScript, jquery_cnt);

            	// Drops the references to the large script strings before the result is returned.
            	envScript = null;	
            	cnt = null;
            	jStr = null;
            	jquery_cnt = null;

            	pkiCrypto.displayLog("완료");
    			
    			if(script.equals(""))
    				return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-001] 처리중 오류가 발생했습니다.\"}";
    			else
    				return script;
    			
        	}
        	catch(Exception ex){
        		return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-002] 처리중 오류가 발생했습니다.\"}";
        	}
		}
		catch(Exception e){
			// Only this outermost catch adds the exception message to the error JSON.
			return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-999] 처리중 오류가 발생했습니다.(" + e.getMessage() + ")\"}";
		}
			
    }
	
	// Each timestamp is floored to whole minutes before subtracting. So 10:00:59 to 10:01:00
	// counts as 1 minute, while 10:00:00 to 10:00:59 counts as 0. A null date gives 0.
	public static int minutesDiff(Date earlierDate, Date laterDate){
		   if( earlierDate == null || laterDate == null ) return 0;
		    return (int)((laterDate.getTime()/60000) - (earlierDate.getTime()/60000));
	} 
	
	private void sendLog(JSONObject obj, String dir){
		
		try{
			
			File sd = null;
			File[] logFiles;
			
			sd = pkiCrypto.GetExtPath();
			logFiles = new File(sd.getAbsolutePath()+"/"+dir).listFiles();
			
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// 30분 지난시간 지난 로그들만 전송
			for(int i=0; i<logFiles.length;i++){
				String fName = logFiles[i].getName();
				
				String[] nameArr = fName.split("_");
				Date fileDate = null;
				
				try {
					fileDate = format.parse(nameArr[1]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			
				if(minutesDiff(fileDate, new Date()) > 30){
					
					//text to string
				    StringBuilder text = new StringBuilder();
				    BufferedReader br;
					try {
						br = new BufferedReader(new FileReader(logFiles[i]));
					
					    String line;
					
					    while ((line = br.readLine()) != null) {
					        text.append(line);
					        text.append('\n');
					    }
					    
					    br.close();
					    
				    } catch (IOException e) {
					}
			
					String url = "http://www.logserver.example/nx/eaIR";
				    String urlParameters = "";
				    
				    JSONObject send_ = new JSONObject();
				    
					try {
						send_.put("orgCd", "android");
						send_.put("svcCd", obj.getString("svcCd"));
						send_.put("appCd", obj.getString("appCd"));
						if(obj.has("bankCd"))
							send_.put("orgNm", obj.getString("bankCd"));
						else if(obj.has("cardCd"))
							send_.put("orgNm", obj.getString("cardCd"));
						
						send_.put("device", "android");
						send_.put("logFile", "Y");
						send_.put("bigo", URLEncoder.encode(text.toString()));
						
					} catch (JSONException e) {
					}
					
				    urlParameters = "JSON="+URLEncoder.encode(send_.toString());
				    
				    String retVal = pkiCrypto.httpRequest(url, "POST", urlParameters, "", "Content-Type: application/x-www-form-urlencoded", "");
				    
				    if(retVal.equals("SUCCESS"))
				    	logFiles[i].delete();
				}
			}
			
		}
		catch(Exception e){
			
		}
		
	}
	
	// Each character is drawn from the 36-symbol pool at index floor(random * 36), which is 0 to
	// 35. A count of 0 returns "", and count must not be negative.
	public static String randomAlphaNumeric(int count) {
		try{
		    StringBuilder builder = new StringBuilder();
		    
		    while (count-- != 0) {
		        int character = (int)(Math.random() * ALPHA_NUMERIC_STRING.length());
		        builder.append(ALPHA_NUMERIC_STRING.charAt(character));
		        
		    }
		    
		    return builder.toString();
		}
		catch(Exception e){
			return "";
		}
	}	
	
	// Produces a 17-digit local-time stamp running from year to milliseconds.
	public String getDateTime(){
		try{
			Date date = Calendar.getInstance().getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String strDate = dateFormat.format(date);
			
			return strDate;
		}
		catch(Exception e){
			return "";
		}
	}	  
	
	// Any non-empty VID result counts as a valid password. An empty result or an exception gives
	// false.
	public boolean checkPassword(String cert, String key, String pwd){
		
		try{
			String retVal = pkiCrypto.cryptoGate( "VID", cert, key, pwd, "", "", "HEX");
			if("".equals(retVal))
				return false;
			else
				return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	// Checks proceed in order: the certificate must convert to PEM, the key must convert to PEM,
	// the expiry must fall within the grace window, and finally the VID call must succeed. Each
	// PEM must be at least 100 characters long. The first failing step picks the error code.
	public String checkCert(String cert, String key, String pwd){
		try{
			String certPem = pkiCrypto.cryptoGate( "DER2PEM", cert, key, pwd, "", "", "BASE64");
			if("".equals(certPem) || certPem.length() < 100)
				return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-010] 인증서 정보에 오류가 있습니다. 확인 후 다시 시도해 주십시오(1).\"}";
			
			String keyPem = pkiCrypto.cryptoGate( "KEY2PEM", cert, key, pwd, "", "", "BASE64");
			if("".equals(keyPem) || keyPem.length() < 100)
				return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-011] 인증서 정보에 오류가 있습니다. 확인 후 다시 시도해 주십시오(2).\"}";
			
			String certInfo = pkiCrypto.cryptoGate( "CERT_INFO", cert, key, pwd, "", "", "");
			
			CertInfo certObj = new CertInfo();
		
			String strArray[] = certInfo.split("\n");
			
			String notAfter = "";
		
			// The loop stops before the last line, so a DATE2 entry on the final line is never
			// read. With no DATE2, notAfter stays "", substring throws, and the catch returns
			// ENGINE-013.
			for(int i=0;i < strArray.length - 1;i++){
				String strArray2[] = strArray[i].split(":");
				
				if(strArray2[0].indexOf("DATE2") >= 0)
					notAfter = strArray2[1].trim();
			}
				
			Date today = new Date();
			Date exDate = null;
			
			try {
				exDate = new SimpleDateFormat("yyyyMMdd").parse(notAfter.substring(0,8));
			} catch (ParseException e) {
				e.printStackTrace();
			}
				
			// Integer division truncates toward zero. An expiry 36 hours in the past gives -1 and
			// is still accepted, while 49 hours gives -2 and is rejected.
			long diffDays = (exDate.getTime() - today.getTime())/ (24*60*60*1000);
		
			if(diffDays < -1){	// 만료일이 지나도 하루는 허용
				return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-013] 유효기간이 만료된 인증서입니다.\"}";
			}
			else{
				certInfo = null;
				certObj = null;
			
				String vidInfo = "";
				
				vidInfo = pkiCrypto.cryptoGate( "VID", cert, key, pwd, "", "", "HEX");
				if(! "".equals(vidInfo))		
					return "{\"errYn\":\"N\",\"errMsg\":\"\"}";
				else
					return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-012] 인증서 비밀번호를 확인해 주십시오.\"}";
			}
		}
		catch(Exception e){
			return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-013] 처리중 오류가 발생했습니다.\"}";
		}
	}
	
    // Returns whatever cryptoGate returns on success. Only an exception is turned into the error
    // JSON.
    public  String CMS_SIGN(String cert, String key, String pwd, String data, String sign_format, String option){
		try{	
			return pkiCrypto.cryptoGate( "CMS_SIGN", cert, key, pwd, data, sign_format, option);
		}
		catch(Exception e){
			return "{\"errYn\":\"Y\",\"errMsg\":\"[ENGINE-013] 처리중 오류가 발생했습니다.\"}";
		}
	}
	
	// Scans anew on every call into a local list that shadows the static cache, so the cache is
	// left untouched. A JSONException while filling one entry still appends the partly filled
	// object. Any other exception returns "[]".
	public String getCertList() {
		try{
			CertFinder find = new CertFinder();
			find.reset();
			ArrayList<CertInfo> certList = find.getCertInfosWith(pkiCrypto);
			
			JSONArray findCert = new JSONArray();
			
			for (int i = 0; i < certList.size(); i++) {
				
				JSONObject json = new JSONObject();

				try {
					// {"certPath":"path","keyPath":"path","subjectDN":"dn","subjectName":"name","issuerName":"name","notBefore":"2013..","notAfter":"2014..","serialNumber":"123123","oid":"114","oidName":"개인"}
	
					json.put("certPath", certList.get(i).certPath);
					json.put("keyPath", certList.get(i).keyPath);
					json.put("subjectDN", certList.get(i).subjectDN);
					json.put("subjectName", certList.get(i).subjectName);
					json.put("issuerDN", certList.get(i).issuerDN);
					json.put("issuerName", certList.get(i).issuerName);
					json.put("notBefore", certList.get(i).notBefore);
					json.put("notAfter", certList.get(i).notAfter);
					json.put("serialNumber", certList.get(i).serialNumber);
					json.put("oid", certList.get(i).policy);
					json.put("issuerKName", getIssuerName(certList.get(i).issuerName));
					json.put("oidName", getOid(certList.get(i).policy));
	
				} catch (JSONException e) {
				}
				
				
				findCert.put(json);
			}
			
			System.out.println(findCert.length());
		
			return findCert.toString();
		}
		catch(Exception e){
			return "[]";
		}		
	}
	
	
	// The short issuer name is matched exactly, ignoring case, and mapped to a display name.
	// Unknown names pass through unchanged. A null throws, and getCertList then returns "[]".
	private String getIssuerName(String issuerName) {
		String retVal = issuerName;
		
		if("yessign".compareToIgnoreCase(retVal) == 0)
			retVal = "금융결제원";
		else if("kica".compareToIgnoreCase(retVal) == 0)
			retVal = "한국정보인증";
		else if("signkorea".compareToIgnoreCase(retVal) == 0)
			retVal = "코스콤";
		else if("crosscert".compareToIgnoreCase(retVal) == 0)
			retVal = "한국전자인증";
		else if("tradesign".compareToIgnoreCase(retVal) == 0)
			retVal = "한국무역정보통신";
		else if("ncasign".compareToIgnoreCase(retVal) == 0)
			retVal = "한국전산원";
		
		return retVal;
	}

	// The checks are separate ifs, not else-ifs. After a match the value is display text, which no
	// later OID equals, so at most one mapping applies. Several OIDs share a label, and unknown
	// OIDs pass through unchanged. A null throws inside compareTo.
	private String getOid(String oid) {
		
		String retVal = oid;
		
		if("1.2.410.200005.1.1.1".compareTo(retVal) == 0)	
			retVal = "범용(개인)";

		if("1.2.410.200005.1.1.2".compareTo(retVal) == 0)
			retVal = "은행/신용카드/보험(법인)";
		
		if("1.2.410.200005.1.1.4".compareTo(retVal) == 0)
			retVal = "은행/신용카드/보험(개인)";
		
		if("1.2.410.200005.1.1.5".compareTo(retVal) == 0)
			retVal = "범용(법인)";
		
		if("1.2.410.200005.1.1.6.8".compareTo(retVal) == 0)
			retVal = "전자세금용";

		if("1.2.410.200004.5.1.12".compareTo(retVal) == 0)
			retVal = "전자세금용";
		
		if("1.2.410.200004.5.2.1.1".compareTo(retVal) == 0)
			retVal = "1등급 법인";		
		
		if("1.2.410.200004.5.2.1.2".compareTo(retVal) == 0)
			retVal = "1등급 개인";		
		
		if("1.2.410.200004.5.2.1.7.1".compareTo(retVal) == 0)
			retVal = "은행/신용카드/보험용";
		
		if("1.2.410.200004.5.2.1.5001".compareTo(retVal) == 0)
			retVal = "국세청용(개인,법인)";

		if("1.2.410.200004.5.1.1.5".compareTo(retVal) == 0)
			retVal = "범용(개인)";

		if("1.2.410.200004.5.1.1.7".compareTo(retVal) == 0)
			retVal = "범용(법인)";

		if("1.2.410.200004.5.1.1.9".compareTo(retVal) == 0)
			retVal = "증권/보험(개인)";

		if("1.2.410.200004.5.1.1.10".compareTo(retVal) == 0)
			retVal = "증권/보험용(개인)";
		
		if("1.2.410.200004.5.1.1.10.1".compareTo(retVal) == 0)
			retVal = "은행/보험용(개인)";

		if("1.2.410.200004.5.1.1.12".compareTo(retVal) == 0)
			retVal = "전자세금용";
		
		if("1.2.410.200004.5.4.1.1".compareTo(retVal) == 0)
			retVal = "범용(개인)";	

		if("1.2.410.200004.5.4.1.2".compareTo(retVal) == 0)
			retVal = "범용(법인)";	
		
		if("1.2.410.200004.5.4.1.101".compareTo(retVal) == 0)
			retVal = "은행/보험용";
		
		if("1.2.410.200004.5.2.1.5.13".compareTo(retVal) == 0)
			retVal = "전자세금용";
		
		if("1.2.410.200012.1.1.1".compareTo(retVal) == 0)
			retVal = "범용(개인)";
		if("1.2.410.200012.1.1.3".compareTo(retVal) == 0)
			retVal = "범용(법인)";
		
		if("1.2.410.200012.1.1.101".compareTo(retVal) == 0)
			retVal = "은행/보험용";
		
		if("1.2.410.200012.5.1.9.1".compareTo(retVal) == 0)
			retVal = "전자세금용";
		
		return retVal;
	}
	
	// Each byte takes two characters. The array length is hex.length() / 2 rounded down, so an odd
	// trailing character is dropped: "0a1" yields the single byte 0x0A. Non-hex characters throw
	// NumberFormatException, and null or empty input returns null.
	private byte[] hexToByteArray(String hex) {

		int        hexLen    = 0;
        byte[]     byteArray = null;

        if (hex == null || hex.length() == 0) return null;

        byteArray = new byte[hex.length() / 2];

        for (int i = 0; i < byteArray.length; i++) {
            String strChar = hex.substring(hexLen, hexLen + 2);
            byteArray[i] = (byte) Integer.parseInt(strChar, 16);
            hexLen += 2;
        }

        return byteArray;
    }	
	
	// 토큰으로 만든 AES 키로 16진 문자열 암호문을 복호화한다. 실패하면 입력값을 그대로 반환
	public String nFilterPassword(String pwd, String tokenA, String tokenB) {

        // CryptoUtil supplies two parts derived from tokenA, and buildKey combines them with
        // tokenB into the key string.
        CryptoUtil cutil = CryptoUtil.getInstance();

        byte[] firstPart = cutil.firstKeyPart(tokenA);
        byte[] secondPart = cutil.secondKeyPart(tokenA);

        String keyStr = cutil.buildKey(tokenB, new String(firstPart), new String(secondPart));
        // The key bytes use the platform default charset. AES accepts only 16, 24 or 32 bytes, and
        // any other length raises InvalidKeyException, which makes the method return pwd
        // unchanged.
        SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");

        try {
            // Plain "AES" leaves the mode and padding to the provider default. Only the listed
            // checked exceptions are caught, so a NumberFormatException from hexToByteArray
            // reaches the caller.
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.DECRYPT_MODE, key);

            byte[] byteStr = aesCipher.doFinal(hexToByteArray(pwd));

            pwd = new String(byteStr);

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

		return pwd;
	}	
    
    // The pool of 36 symbols, A to Z then 0 to 9, used by randomAlphaNumeric.
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    
}
