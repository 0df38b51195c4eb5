/*
 * Builds random sample values, such as names, numbers, times, phone numbers, e-mail addresses,
 * addresses and passwords, from ThreadLocalRandom and the fixed pools below. Every method is
 * static and shares no state other than the generator, which ThreadLocalRandom.current() gives one
 * per calling thread, so no call order is needed.
 */
package org.jeecg.modules.jmreport.desreport.util.testdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random sample values for a data set's test data ({@link GenerateTestDataEnum}, the report
 * service's generateTestData).
 */
public class RandomDataUtil {

    private static final String SURNAMES = "赵钱孙李周吴郑王冯陈褚卫蒋沈韩杨朱秦尤许何吕施张孔曹严华金魏陶姜";
    private static final String BOY_CHARS = "伟刚勇毅俊峰强军平保东文辉力明永健世广志义兴良海山仁波宁贵福生龙";
    private static final String GIRL_CHARS = "秀娟英华慧巧美娜静淑惠珠翠雅芝玉萍红娥玲芬芳燕彩春菊兰凤洁梅琳素";
    private static final String[] CITIES = {"北京市", "上海市", "广州市", "深圳市", "杭州市", "成都市", "武汉市", "南京市"};
    private static final String[] STREETS = {"人民路", "中山路", "解放路", "建设路", "和平路", "新华路"};
    private static final String[] EMAIL_DOMAINS = {"@qq.com", "@163.com", "@126.com"};
    private static final String PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static ThreadLocalRandom random() {
        return ThreadLocalRandom.current();
    }

    /**
     * Each character of the pool is equally likely.
     */
    private static char pick(String chars) {
        return chars.charAt(random().nextInt(chars.length()));
    }

    /**
     * A name is one surname character and one given character, plus a second given character half
     * of the time, so two or three characters long.
     */
    public static String getRandomBoyName() {
        return "" + pick(SURNAMES) + pick(BOY_CHARS) + (random().nextBoolean() ? "" : String.valueOf(pick(BOY_CHARS)));
    }

    public static String getRandomGirlName() {
        return "" + pick(SURNAMES) + pick(GIRL_CHARS) + (random().nextBoolean() ? "" : String.valueOf(pick(GIRL_CHARS)));
    }

    /**
     * Both ends are included: nextInt's upper bound is exclusive, hence max + 1, so (1, 3) yields
     * 1, 2 or 3; min greater than max throws.
     */
    public static int getRandomNumber(int min, int max) {
        return random().nextInt(min, max + 1);
    }

    public static BigDecimal randomBigDecimal(int min, int max) {
        // The draw is below max, but rounding to two places can still reach it, as 9.996 with max
        // 10 becomes 10.00.
        return BigDecimal.valueOf(random().nextDouble(min, max)).setScale(2, RoundingMode.HALF_UP);
    }

    public static String getRandomTime() {
        // Goes back a random number of seconds, up to one year, from now, so the time always lies
        // in the past year.
        LocalDateTime time = LocalDateTime.now().minusSeconds(random().nextLong(0, 365L * 24 * 3600));
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static String getRandomPhone() {
        // The second digit is 3 + 0..6, so 3 to 9; with the nine further digits the number is
        // eleven digits long.
        StringBuilder sb = new StringBuilder("1").append(3 + random().nextInt(7));
        for (int i = 0; i < 9; i++) {
            sb.append(random().nextInt(10));
        }
        return sb.toString();
    }

    public static String getRandomQQEmail() {
        // The local part is a nine-digit number with no leading zero, taken from getRandomId.
        return getRandomId(9) + EMAIL_DOMAINS[random().nextInt(EMAIL_DOMAINS.length)];
    }

    public static String getRandomSex() {
        return random().nextBoolean() ? "男" : "女";
    }

    public static String getRandomAddress() {
        return CITIES[random().nextInt(CITIES.length)] + STREETS[random().nextInt(STREETS.length)] + getRandomNumber(1, 999) + "号";
    }

    public static String getRandomPassword(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(pick(PASSWORD_CHARS));
        }
        return sb.toString();
    }

    public static String getRandomId(int length) {
        // The first digit is 1 to 9 so there is no leading zero; a length of 0 or less still gives
        // that one digit.
        StringBuilder sb = new StringBuilder().append(1 + random().nextInt(9));
        for (int i = 1; i < length; i++) {
            sb.append(random().nextInt(10));
        }
        return sb.toString();
    }
}
