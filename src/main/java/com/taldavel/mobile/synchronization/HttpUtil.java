package com.taldavel.mobile.synchronization;

import android.content.Context;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;

import java.io.File;
import java.util.Dictionary;

/**
 * Blocking calls to the cloud service. Callers are already on a background thread.
 */
public class HttpUtil {

    /**
     * Looks up the company guid with the stored token, or the stored email and password.
     */
    public static String retrieveCompanyGuidWithStoredCredentialsSync(Context context) {
        String authToken = AppSettings.getCloudServiceAuthToken(context);

        if (authToken != null) {
            return retrieveCompanyGuid(context, null, null, authToken);
        }

        return retrieveCompanyGuid(context, AppSettings.getCloudServiceEmail(context), AppSettings.getCloudServicePassword(context), null);
    }

    /**
     * Sends an auth check for the given credentials (email and password, or a token) and returns
     * the company guid of the reply. Null when the request fails, the server reports an error, or
     * the reply names no company.
     */
    public static String retrieveCompanyGuid(Context context, String email, String password, String authToken) {
        String companyGuid = null;
        String filePath = null;

        try {
            StringBuffer xml = RequestWriter.getAuthCheckXml(email, password, authToken);

            Dictionary<String, Object> resultInfo = HttpRequest.soapSync(context, AppSettings.getCloudServiceUrl(context), xml, "SyncXml");

            int errorCode = (Integer) resultInfo.get("errorCode");
            filePath = (String) resultInfo.get("filePath");

            if (errorCode == 0) {
                // The reply carries no packet, so no data context is needed.
                ResponseHandler responseHandler = new ResponseHandler();
                responseHandler.parse(filePath, null, context, false);

                errorCode = responseHandler.getErrorCode();

                // 216 (cloud not set up) still names the company
                if (errorCode == 0 || errorCode == 216) {
                    companyGuid = responseHandler.getCompanyGuid();
                }
            }

            if (companyGuid == null) {
                LogFile.e("HTUT:CompanyGuid:Fail:" + errorCode);
            }
        } catch (Exception ex) {
            LogFile.e(ex);
        } finally {
            if (filePath != null) {
                new File(filePath).delete();
            }
        }

        if (companyGuid != null) {
            companyGuid = companyGuid.trim();
            if (companyGuid.length() == 0) {
                companyGuid = null;
            }
        }

        return companyGuid;
    }
}
