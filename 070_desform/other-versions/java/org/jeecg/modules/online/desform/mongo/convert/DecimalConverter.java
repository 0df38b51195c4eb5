/*
 * Writes each Decimal128 value into JSON as its bare numeric text rather than the extended-JSON
 * wrapper object; used as the decimal128 converter when documents are turned into JSON.
 */
package org.jeecg.modules.online.desform.mongo.convert;

import org.bson.json.Converter;
import org.bson.json.StrictJsonWriter;
import org.bson.types.Decimal128;

public class DecimalConverter implements Converter<Decimal128> {
    /**
     * 以实际值输出
     *
     * @param value
     * @param writer
     */
    public void writeDecimal(final Decimal128 value, final StrictJsonWriter writer) {
        // writeRaw emits the text unquoted, so the output holds a JSON number.
        writer.writeRaw(value.toString());
    }

    @Override
    public void convert(Decimal128 value, StrictJsonWriter writer) {
        this.writeDecimal(value, writer);
    }
}
