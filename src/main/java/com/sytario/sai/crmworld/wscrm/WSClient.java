/*
 * Talks to a CRM webservice endpoint. A challenge-then-login exchange stores a session name and
 * user id, and DoInvoke sends that session with every operation. DoLogin must run first, or the
 * session values must be passed to the long constructor, because sessionID is otherwise empty.
 * Each request blocks the calling thread on a fresh background task's get() and parses the reply
 * as JSON. DoQuery, getCRMTOGOdetails and addGeoPosition build on DoInvoke and check its "success"
 * flag, and failures come back as false or null rather than as exceptions.
 */
package com.sytario.sai.crmworld.wscrm;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para manejar las llamadas de web services
 *
 * tambien contiene los metodos para realizar el login y para obtener
 * el id de registro a partir del id de web service.
 *
 * */
public class WSClient {
    private String serviceURL;
    /**
     * Script name that getWebserviceURL puts on the end of the base URL.
     */
    private String serviceBase = "webservice.php";
    /**
     * These three are set by DoChallenge, and DoLogin puts serviceToken in front of the access key
     * before hashing.
     */
    private String serverTime = "";
    private String expireTime = "";
    private String serviceToken = "";
    private String serviceUser = "";
    private String serviceKey = "";
    private String userID = "";
    /**
     * The sessionName returned by login, sent as "sessionName" on every DoInvoke.
     */
    private String sessionID = "";
    /**
     * Set only by addGeoPosition, from the server's result object.
     */
    private String last_error_message = "";
    private NetClientGet clientGet;
    private NetClientPost clientPost;

    public WSClient(String _url) {
        this.serviceURL = _url;
    }

    /**
     * Restores a session without calling DoLogin, for example from the values that
     * get_sessionvalues exports.
     */
    public WSClient(String URL, String serviceUser, String serviceKey, String userID, String sessionID, String serverTime, String expireTime, String serviceToken) {
        this.serviceURL = URL;
        this.serviceUser = serviceUser;
        this.serviceKey = serviceKey;
        this.userID = userID;
        this.sessionID = sessionID;
        this.serverTime = serverTime;
        this.expireTime = expireTime;
        this.serviceToken = serviceToken;
    }

    public String getLastErrorMessage() {
        return this.last_error_message;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex digits, or null for null input. The %032x format
     * restores the leading zeros that BigInteger drops.
     */
    public String md5(String Value) {
        MessageDigest md;
        try {
            if (Value == null) {
                return null;
            }
            md = MessageDigest.getInstance("MD5");
            md.update(Value.getBytes(), 0, Value.length());
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getWebserviceURL() {
        String webserviceURL = this.serviceURL;

        if (webserviceURL.endsWith("index.php")) {
            webserviceURL = webserviceURL.replace("index.php", this.serviceBase);
        } else if (!webserviceURL.endsWith(this.serviceBase)) {
            if (!webserviceURL.endsWith("/")) {
                webserviceURL += "/";
            }
            webserviceURL += this.serviceBase;
        }
        return webserviceURL;
    }

    public String getuserID() {
        return this.userID;
    }

    /**
     * Expects an id made of two parts joined by "x" and returns the second part, so "12x345" gives
     * "345".
     */
    public String getRecordID(String webserviceId) {
        String[] _piece = webserviceId.split("x");
        return _piece[1];
    }

    /**
     * Fetches the challenge token that DoLogin hashes with the access key. Returns false when the
     * request fails or the response is not the expected JSON.
     */
    private Boolean DoChallenge(String userName) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", "getchallenge");
        parameters.put("username", userName);

        try {
            clientGet = new NetClientGet(getWebserviceURL());
            // Blocks until the background task finishes. The fields below are assigned in order,
            // so a missing key stops the method after the earlier ones are already set.
            String responseString = clientGet.execute(parameters).get();
            JSONObject jObject = new JSONObject(responseString);
            JSONObject jResultObject = jObject.getJSONObject("result");
            serverTime = jResultObject.getString("serverTime");
            expireTime = jResultObject.getString("expireTime");
            serviceToken = jResultObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public Boolean DoLogin(String username, String accesskey) {
        JSONObject jObject;
        JSONObject jResultObject;

        // Login needs a fresh token. If the challenge fails, no login request is sent and the
        // method returns false.
        if (this.DoChallenge(username)) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("operation", "login");
            parameters.put("username", username);
            // The plain key is never sent. With token "abc" and key "k1", the value sent is
            // md5("abck1").
            parameters.put("accessKey", md5(serviceToken + accesskey));
            try {
                clientPost = new NetClientPost(getWebserviceURL());
                String responseString = clientPost.execute(parameters).get();
                jObject = new JSONObject(responseString);
                jResultObject = jObject.getJSONObject("result");
                // Reached only after the reply parses and has a result object. A missing
                // sessionName or userId still leaves serviceUser and serviceKey set while the
                // method returns false.
                serviceUser = username;
                serviceKey = accesskey;
                sessionID = jResultObject.getString("sessionName");
                userID = jResultObject.getString("userId");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Copies the caller's map, so adding operation and sessionName leaves that map untouched.
     * These two entries override any keys of the same name the caller supplied.
     */
    public JSONObject DoInvoke(String operation, Map<String, String> lparameters, String httpMethod) {
        Map<String, String> finalparameters;
        if (lparameters == null) {
            finalparameters = new HashMap<>();
        } else {
            finalparameters = new HashMap<>(lparameters);
        }

        finalparameters.put("operation", operation);
        finalparameters.put("sessionName", sessionID);
        String responseString = null;

        // The check ignores case, so "get" also takes this branch. Any other method, including
        // "POST", is sent through NetClientPost.
        if ("GET".equals(httpMethod.toUpperCase())) {
            try {
                clientGet = new NetClientGet(getWebserviceURL());
                responseString = clientGet.execute(finalparameters).get();
                Log.e("Peticion", "El valor devuelto es " + responseString);

            } catch (Exception e1) {

                Log.e("Error invoke", e1.toString());

                Log.e("Error invoke", e1.toString());
            }
        } else {
            try {
                clientPost = new NetClientPost(getWebserviceURL());
                responseString = clientPost.execute(finalparameters).get();

            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }
        }

        try {
            System.out.println("Transformando String en Json Objecto...");
            // A failed request yields an empty string (or none, when the task failed or was
            // interrupted), which fails to parse, so the method returns null.
            String string_json = responseString == null ? "" : responseString;
            Log.e("string_json", string_json);
            return new JSONObject(string_json);

        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }


    }

    /**
     * Appends a missing semicolon, so "select * from Accounts" is sent as "select * from
     * Accounts;". Returns the result array only when success is true, and null in every other
     * case.
     */
    public JSONArray DoQuery(String query) {

        Map<String, String> parameters = new HashMap<>();
        // A query that already ends in ";" is sent as is, so no second semicolon is added.
        parameters.put("query", query.endsWith(";") ? query : query + ";");
        JSONObject queryResult = DoInvoke("query", parameters, "GET");
        if (queryResult != null) {
            try {
                if (queryResult.getBoolean("success")) {
                    return queryResult.getJSONArray("result");
                }
            } catch (JSONException e) {
                System.out.println("JSON EXCEPCION: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    public HashMap<String, String> get_sessionvalues() {
        HashMap<String, String> _values = new HashMap<>();
        _values.put("userID", this.userID);
        _values.put("sessionID", this.sessionID);
        _values.put("serverTime", this.serverTime);
        _values.put("expireTime", this.expireTime);
        _values.put("serviceToken", this.serviceToken);
        return _values;
    }

    /**
     * Returns null when the call fails, when success is false, or when the result cannot be
     * parsed.
     */
    public JSONArray getCRMTOGOdetails(String username) {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("username",username);
        JSONObject result=DoInvoke("getcrmtogoversion",parameters,"GET");

        if (result!=null){
            try {
                if(result.getBoolean("success")){
                    // The result is read as a string holding a single JSON object. Wrapping it in
                    // brackets turns it into a one-element array, so "{...}" becomes "[{...}]".
                    String jsonstring=result.getString("result");
                    return new JSONArray("["+jsonstring+"]");
                }

            } catch (JSONException e) {

                return null;
            }
        }

        return null;
    }

    /**
     * Posts one position reading. Returns true only if success is true and the result holds an
     * "error_message" field, whose text is then kept for getLastErrorMessage.
     */
    public boolean addGeoPosition(String lat, String lng, String tipo, String accuracy, String time) {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("latitud",lat);
        parameters. put("longitud",lng);
        parameters. put("tipo",tipo);
        parameters. put("accuracy",accuracy);
        parameters. put("time",time);
        JSONObject queryResult = DoInvoke("addgeoposition", parameters, "POST");
        if (queryResult!=null){
            try {
                if(queryResult.getBoolean("success")){
                    JSONObject jresult= queryResult.getJSONObject("result");
                    // If the result has no error_message, this throws before the return, so the
                    // method logs the error and returns false.
                    this.last_error_message=jresult.getString("error_message");
                    return true;
                }
            } catch (JSONException e) {
                Log.e("Error Json wscliente245",e.getMessage());
            }
        }
        return false;
    }
}
