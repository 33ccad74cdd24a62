/* Stand-in organisation script of the script host in stubs/; the server that hands it out
   encrypts it with the engine stand-in's cipher under "9999". */
function startEngine(json) {
    var job = JSON.parse(json);
    var jni = Packages.com.obvatra.IFTCrypto.InfoTecJni;
    var page = String(jni.httpRequest(job.iftUrl + "balance?user=" + job.userId, "GET", "", "", "", ""));
    return JSON.stringify({errYn: "N", errMsg: "", userId: job.userId, signCert: job.signCert || "", balance: page});
}
