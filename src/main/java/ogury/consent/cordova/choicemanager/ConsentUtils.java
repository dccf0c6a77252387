/*
 * Static helpers that turn an OguryError into message text and map an integer code to a TcfV1
 * purpose constant.
 */
package ogury.consent.cordova.choicemanager;

import android.text.TextUtils;

import com.ogury.cm.OguryChoiceManager;
import com.ogury.core.OguryError;

public class ConsentUtils {
    /**
     * Joins code and message with a space, e.g. code 3 with "timeout" gives "3 timeout"; a null or
     * empty message yields only the code.
     */
    public static String formatErrorMessage(OguryError e) {
        String message;
        if(!TextUtils.isEmpty(e.getMessage())) {
            message = e.getErrorCode() + " " + e.getMessage();
        } else {
            message = String.valueOf(e.getErrorCode());
        }
        return message;
    }
     /**
      * Maps 0 to 4, in order, to INFORMATION through MEASUREMENT; any other value, such as 5 or
      * -1, returns null.
      */
     public static OguryChoiceManager.TcfV1.Purpose getPurposeTcfv1FromInt(int value) {
         OguryChoiceManager.TcfV1.Purpose purpose = null;
         switch (value) {
             case 0:
                 purpose = OguryChoiceManager.TcfV1.Purpose.INFORMATION;
                 break;
             case 1:
                 purpose = OguryChoiceManager.TcfV1.Purpose.PERSONALISATION;
                 break;
             case 2:
                 purpose = OguryChoiceManager.TcfV1.Purpose.AD;
                 break;
             case 3:
                 purpose = OguryChoiceManager.TcfV1.Purpose.CONTENT;
                 break;
             case 4:
                 purpose = OguryChoiceManager.TcfV1.Purpose.MEASUREMENT;
                 break;
         }
         return purpose;
     }
}
