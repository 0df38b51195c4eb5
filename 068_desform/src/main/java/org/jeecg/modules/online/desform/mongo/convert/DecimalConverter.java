/*
 * Writes a BSON Decimal128 as its raw, unquoted decimal text, so JSON built with it shows plain
 * numbers instead of a $numberDecimal wrapper.
 */
package org.jeecg.modules.online.desform.mongo.convert;

import org.bson.json.Converter;
import org.bson.json.StrictJsonWriter;
import org.bson.types.Decimal128;

public class DecimalConverter implements Converter<Decimal128> {

    public void writeDecimal(final Decimal128 value, final StrictJsonWriter writer) {
        writer.writeRaw(value.toString());
    }

    @Override
    public void convert(Decimal128 value, StrictJsonWriter writer) {
        writeDecimal(value, writer);
    }

}
