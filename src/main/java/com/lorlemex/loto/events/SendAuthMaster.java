/*
 * Holds a token string, readable outside the package only through getToken.
 */
package com.lorlemex.loto.events;

public class SendAuthMaster {
    String token;

    public SendAuthMaster(String token){
        this.token = token;
    }

    public String getToken(){
        return token;
    }
}
