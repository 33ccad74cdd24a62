/* Envjs core-env.1.2.13 (stand-in placeholder of the script host in stubs/: no real Envjs) */
var Envjs = function () {};
/* CLOSURE_END */
