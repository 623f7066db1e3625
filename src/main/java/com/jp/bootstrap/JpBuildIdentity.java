/*
 * Holds three fixed string constants for the bootstrap package and a static accessor for TOKEN;
 * the class keeps no state and cannot be instantiated.
 */
package com.jp.bootstrap;

public final class JpBuildIdentity {
    /**
     * A 64-character hex string; its first 16 characters reappear in the ASSET file name.
     */
    public static final String TOKEN = "f2a9055b86680aa4edbab66623aadcb963b7653ed2476bde40b00016256a6326";
    public static final String ASSET = "jp-build/f2a9055b86680aa4.bin";
    public static final String MARK = "3fabd726c81a029d62e9f165ba5d087e59f953873685e15bf1da872bda03163909a5310c90a258f33230665575d97e35693ae0e6a98ce174c3e43709fb590249f0a7a57edde965f3c35f250e70d841fc9acced43e197334973bbd8b55d0d6c41f7ccdc29fefa74e05c5133b953652af3b92bf82534f3e52630f8909787c85ada0a1ec03c19fe37b199bf821ca3fb0e03feb601cf95a88127c48fc3d751a013e26fe5331a513d4f02d9210ed42a07a2a9776a40afe2d9ddcfafbb71e889dfdd82d47f8a662c846b61b576ac34be165e89fb5ff9d9ba97f200adfda4378aa1377681717d2ff25cdcb74c5b868fcfc8852511cfe073762371ecdaa6a07c33d2b366cf4dda484347378eecf72e7fca375bd4dd8903a80a04505eda42508620c0c7207f841e1a2d2fd7a55f90c4fe89f486ed569f358a7c6a9250f5862860d7a13e5f3f0830be04fb9672fb0189673c32a441cd55cc93e7e9e3c3a32b4d5b477bf5c71158cbd22d36d44fe3f23eb6580e5b5a3b343672684e28dc44c32754f87a02677379f7e04e48c237a4e8256a01a3c06c483a527cca4ad4d4305aca4b64e484381c15de07fe4aeebda23c1b20f8b54ccf11daccd0bc0130183eacb2b12b3109b5a03b655b22044d73037dd178de01f0e8a7423ada5c74d062de14ca753ef40515d81b9520fdce4cad3e6535531fd3e403052ed38f807fac373f0022670912cd29";

    /**
     * Private so the class can serve only as a holder of constants.
     */
    private JpBuildIdentity() {}

    /**
     * Returns the same constant as the public TOKEN field, so either reference yields identical
     * text.
     */
    public static String token() { return TOKEN; }
}
