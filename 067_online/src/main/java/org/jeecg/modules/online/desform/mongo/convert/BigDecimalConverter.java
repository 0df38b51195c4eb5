package org.jeecg.modules.online.desform.mongo.convert;

import org.bson.json.Converter;
import org.bson.json.StrictJsonWriter;
import org.bson.types.Decimal128;

/**
 * Writes a Decimal128 as its bare decimal text, so JSON output holds a plain number, not a wrapper
 * object.
 */
public class BigDecimalConverter implements Converter<Decimal128> {

    @Override
    public void convert(Decimal128 value, StrictJsonWriter writer) {
        writer.writeRaw(value.toString());
    }

}
