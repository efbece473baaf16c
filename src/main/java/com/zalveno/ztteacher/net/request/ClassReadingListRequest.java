package com.zalveno.ztteacher.net.request;

import com.zalveno.ztteacher.request.ClassDateRequest2;

/**
 * One class's comment reading list on one date (act get_review; the answer lists the kids who
 * have read, kidlistreadyes, and who have not, kidlistreadno).
 */
public class ClassReadingListRequest extends ClassDateRequest2 {

    public ClassReadingListRequest(String userId, String schoolId, String classId, String appType, String date,
                                   String appKey, String timeSpan, String mobileSerialnumber) {
        super(userId, schoolId, classId, appType, date, appKey, timeSpan, mobileSerialnumber);
    }
}
