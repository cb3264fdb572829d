/*
 * An AsyncTask base that runs the subclass work in saveDoInBackground and catches anything it
 * throws. On failure it keeps the Throwable and returns null, so result handlers can check
 * hasError and getErrorMessage.
 */
package com.beldario.appid0.map_module;

import android.os.AsyncTask;

public abstract class GHAsyncTask<A, B, C>extends AsyncTask<A, B, C>{
    private Throwable error;

    protected abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    protected C doInBackground(A... params){
        C c = null;
        try{
            c = saveDoInBackground(params);
        } catch (Throwable t){
            // Catches Errors as well as Exceptions, and the result stays null.
            error = t;
        }
        return c;
    }

    public String getErrorMessage(){
        return (hasError() ? error.getMessage() : "No Error");
    }

    public boolean hasError(){
        return error != null;
    }
}
