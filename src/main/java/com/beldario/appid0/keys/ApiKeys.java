/*
 * Supplies a fixed API key string through getApiKey.
 */
package com.beldario.appid0.keys;

public class ApiKeys {

    public  String getApiKey() {
        return "YOUR_API_KEY";
    }

}
