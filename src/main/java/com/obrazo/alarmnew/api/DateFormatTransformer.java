package com.obrazo.alarmnew.api;

import app.logging.LogWrapper;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;
import org.simpleframework.xml.transform.Transform;

public class DateFormatTransformer implements Transform<Date> {
    private LogWrapper LOG = LogWrapper.forClass(this.getClass());
    public DateFormatTransformer() {
    }

    @Override
    public Date read(String value) {
        try {
            return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(value).toDate();
        } catch (IllegalArgumentException e) {
            LOG.logError("read date exception", e);
            return null;
        }
    }

    @Override
    public String write(Date value) {
        // Requires a non-null date, because value.getTime() is called directly.
        return ISODateTimeFormat.dateTimeNoMillis().print(value.getTime());
    }
}
