package com.dorvaza.network;

import android.util.Base64;

import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

public class PEMUrl {
    /**
     * pem://user@password:ip:port/devname?v=channel
     */
    public short port = 6888;
    public String ip;
    public String username = "admin";
    public String password = "12345";
    public String devname;
    public String channel;
    public Map<String, String> params = new TreeMap<String, String>();

    /**
     * 解析URL
     *
     * @param url URL
     * @return PEMUrl
     */
    public static PEMUrl Decode(final String url) {
        final String schemes = "pem://";
        if (!url.startsWith(schemes)) {
            return null;
        }
        String surl = url.substring(schemes.length());
        // The Base64 branch still needs a '?' inside the decoded text, because _Decode rejects
        // input that does not split into exactly two parts around '?'.
        if (surl.contains("?")) {
            return _Decode(surl);
        } else {
            // without a query part the rest is Base64 encoded
            return _Decode(new String(Base64.decode(surl, Base64.DEFAULT)));
        }
    }

    private static PEMUrl _Decode(final String url) {
        final PEMUrl su = new PEMUrl();
        String[] mainurl = url.split("\\?");
        if (mainurl.length == 2) {
            String[] para = mainurl[1].split("&");
            for (int i = 0; i < para.length; ++i) {
                // Only pairs with exactly one '=' and a non-empty value are kept, so 'k=' and
                // 'a=b=c' are skipped; a repeated key keeps its last value.
                String[] t = para[i].split("=");
                if (t.length == 2) {
                    su.params.put(t[0], URLDecoder.decode(t[1]));
                }
            }

            su.channel = su.params.get("v");
            if (su.channel == null) {
                return null;
            }

            //获取设备名称
            String[] devp = mainurl[0].split("/");
            // There must be a segment after the first '/': 'host/cam1/x' gives devname cam1, while
            // 'host' or 'host/' is rejected.
            if (devp.length < 2) {
                return null;
            }
            su.devname = devp[1];

            String[] mp = devp[0].split(":");
            if (mp.length == 3) {
                boolean iserr = false;
                try {
                    su.port = Short.parseShort(mp[2]);
                } catch (NumberFormatException e) {
                    iserr = true;
                }

                if (iserr) {
                    return null;
                } else {
                    su.ip = mp[1];
                    String[] ump = mp[0].split("@");
                    if (ump.length == 2) {
                        su.username = ump[0];
                        su.password = ump[1];
                    } else {
                        return null;
                    }
                }
            } else if (mp.length == 2) {
                if (mp[0].contains("@")) {
                    su.ip = mp[1];
                    String[] ump = mp[0].split("@");
                    if (ump.length == 2) {
                        su.username = ump[0];
                        su.password = ump[1];
                    } else {
                        return null;
                    }
                } else {
                    su.ip = mp[0];
                    try {
                        su.port = Short.parseShort(mp[1]);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            } else if (mp.length == 1) {
                su.ip = mp[0];
            } else {
                return null;
            }
            return su;
        } else {
            return null;
        }
    }
}
