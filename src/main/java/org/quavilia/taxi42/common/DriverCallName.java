/*
 * Classifies driver call names: isValid accepts only positive integers of up to six characters,
 * isCargo and isLight split valid names into two disjoint groups by numeric range, and
 * getServiceId maps ranges to BaseService ids.
 */
package org.quavilia.taxi42.common;

public class DriverCallName {
    public static final int MAX_CALL_NAME_LENGTH = 6;

    /**
     * Only strings of 1 to 6 characters reach parseInt. A non-numeric one such as "12a" is
     * rejected, and so are "0" and "-5".
     */
    public static boolean isValid(String callName){
        if(callName == null || callName.isEmpty() || callName.length() > MAX_CALL_NAME_LENGTH){
            return false;
        }
        int callNameInt;
        try {
            // parseInt also accepts a leading plus sign and leading zeros, so "+5" and "007" pass
            // as 5 and 7.
            callNameInt = Integer.parseInt(callName);
        } catch (NumberFormatException e) {
            return false;
        }
        return callNameInt > 0;
    }

    public static boolean isLight(String callName){
        return isValid(callName) && !isCargo(callName);
    }

    public static boolean isCargo(String callName){
        if(!isValid(callName)){
            return false;
        }
        // Cannot throw, since isValid already parsed the same string successfully.
        int callNameInt = Integer.parseInt(callName);
        // Because isValid already excludes 0, the ranges join into 1 to 1099 plus 21000 to 35999:
        // "500" and "35999" are cargo, "1100" and "36000" are not.
        return  (callNameInt >= 0 && callNameInt < 1100)
                || (callNameInt >= 21000 && callNameInt < 31000)
                || (callNameInt >= 31000 && callNameInt < 32000)
                || (callNameInt >= 32000 && callNameInt < 33000)
                || (callNameInt >= 33000 && callNameInt < 34000)
                || (callNameInt >= 34000 && callNameInt < 35000)
                || (callNameInt >= 35000 && callNameInt < 36000);
    }

    @Deprecated
    public static int getServiceId(String callName){
        if(!isValid(callName)){
            // Returned for any name isValid rejects.
            return -1;
        }
        int callNameInt = Integer.parseInt(callName);
        // Checks run in order over disjoint range pairs, so the first match wins: "7500" and
        // "31500" both give FURMANOV's id, while "13500" and "29996" fall through to DEFAULT.
        if((callNameInt >= 7000 && callNameInt < 8000) || (callNameInt >= 31000 && callNameInt < 32000)){
            return BaseService.FURMANOV.getId();
        }
        if((callNameInt >= 9000 && callNameInt < 10000) || (callNameInt >= 32000 && callNameInt < 33000)){
            return BaseService.GUS.getId();
        }
        if((callNameInt >= 10000 && callNameInt < 11000) || (callNameInt >= 33000 && callNameInt < 34000)){
            return BaseService.MUROM.getId();
        }
        if((callNameInt >= 11000 && callNameInt < 13000) || (callNameInt >= 34000 && callNameInt < 35000)){
            return BaseService.KINESHMA.getId();
        }
        if((callNameInt >= 16000 && callNameInt < 17000) || (callNameInt >= 35000 && callNameInt < 36000)){
            return BaseService.SHUYA.getId();
        }
        if(callNameInt >= 29000 && callNameInt < 29996){
            return BaseService.ATI.getId();
        }
        return BaseService.DEFAULT.getId();
    }
}
