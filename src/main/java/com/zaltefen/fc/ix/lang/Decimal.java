package com.zaltefen.fc.ix.lang;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Decimal extends Number implements I4GLType {

    /** Класс данных. */
    public static final Class CLASS = Decimal.class;

    /** Количество значимых цифр, которое поддерживается 4ГЛ. */
    public static final int MAX_PRECISION = 32;

    /** Точность по умолчанию. */
    public static final int BASE_PRECISION = 16;

    /** Количество знаков после точки по умолчанию. */
    public static final int BASE_SCALE = 2;

    /** Минус один. */
    public static final Decimal MINUS_ONE = new Decimal(MAX_PRECISION).set(BigDecimal.valueOf(-1));

    /** Ноль (константный). */
    public static final Decimal ZERO = new Decimal(MAX_PRECISION).set(BigDecimal.valueOf(0));

    /** Единица (константная). */
    public static final Decimal ONE = new Decimal(MAX_PRECISION).set(BigDecimal.valueOf(1));

    private static BigDecimal MAX_SHORT = new BigDecimal(String.valueOf(Short.MAX_VALUE));
    private static BigDecimal MAX_INT = new BigDecimal(String.valueOf(Integer.MAX_VALUE));
    private static BigDecimal MAX_LONG = new BigDecimal(String.valueOf(Long.MAX_VALUE));
    private static BigDecimal MIN_SHORT = new BigDecimal(String.valueOf(Short.MIN_VALUE));
    private static BigDecimal MIN_INT = new BigDecimal(String.valueOf(Integer.MIN_VALUE));
    private static BigDecimal MIN_LONG = new BigDecimal(String.valueOf(Long.MIN_VALUE));

    /** Displaysize decimal. */
    public static final int DISPLAY_SIZE = 34;

    /** Максимальная точность boolean. */
    public static final int BOOLEAN_PRECISION = 1;

    /** Масштаб boolean. */
    public static final int BOOLEAN_SCALE = 0;

    /** Максимальная точность short. */
    public static final int SHORT_PRECISION = 5;

    /** Масштаб short. */
    public static final int SHORT_SCALE = 0;

    /** Максимальная точность int. */
    public static final int INT_PRECISION = 10;

    /** Масштаб int. */
    public static final int INT_SCALE = 0;

    /** Максимальная точность long. */
    public static final int LONG_PRECISION = 19;

    /** Масштаб long. */
    public static final int LONG_SCALE = 0;

    /** Максимальная точность float. */
    public static final int FLOAT_PRECISION = 12;

    /** Масштаб float. */
    public static final int FLOAT_SCALE = -1;

    /** Максимальная точность double. */
    public static final int DOUBLE_PRECISION = 12;

    /** Масштаб double. */
    public static final int DOUBLE_SCALE = -1;

    private BigDecimal buffer;

    private int precision;

    private int scale;

    /**
     * Конструктор. Создает Decimal с неопределенным значением. Точность принимается по умолчанию, количество знаков после точки не фиксировано.
     */
    public Decimal() {
        this(BASE_PRECISION, -1, true);
    }

    /**
     * Конструктор. Создает Decimal с неопределенным значением. Точность данных передается параметром. Количество знаков после точки не фиксировано.
     * 
     * @param precision фактическая точность данных.
     * @throws CodedException при недопустимой точности.
     */
    public Decimal(int precision) {
        this(precision, -1, true);
    }

    /**
     * Конструктор. Создает Decimal с неопределенным значением. Параметрами передаются точность и количество знаков после точки.
     * 
     * @param precision фактическая точность данных.
     * @param scale количество знаков после точки.
     * @throws CodedException при недопустимых точности или количестве знаков после точки.
     */
    public Decimal(int precision, int scale) {
        this(precision, scale, true);
    }

    /** Конструктор с признаком округления присваиваемых значений. */
    protected Decimal(int precision, int scale, boolean roundValue) {
        // Scale -1 means a floating fraction. A fixed scale may equal the precision but not exceed
        // it. Error -100057 carries both values.
        if (precision <= 0 || scale > precision) {
            throw new CodedException(-100057, String.valueOf(precision), String.valueOf(scale));
        }
        this.precision = precision;
        this.scale = scale;
        this.roundValue = roundValue;
        buffer = null;
    }

    /** строка для формата BigDecimal. */
    protected String getNumberFormat() {
        if (scale == -1) {
            // Example: (5,2) gives "---&.##", with integer digits as dashes and the fraction as
            // hashes. A floating scale shows BASE_SCALE fraction digits, and precision == scale
            // keeps one integer position.
            return Str.fill(precision, '-') + '&' + '.' + Str.fill(BASE_SCALE, '#');
        } else if (scale == 0) {
            return Str.fill(precision, '-') + '&';
        } else {
            return Str.fill(precision == scale ? 1 : precision - scale, '-') + '&' + '.' + Str.fill(scale, '#');
        }
    }

    /**
     * @param value - BigDecimal для установки в Decimal.
     * @param normalize - если true, значение будет проверено и в зависимости от precision, scale, округлено или усечено.
     */
    void setBigDecimal(BigDecimal value, boolean normalize) {
        // Arithmetic results are created with roundValue false and keep the exact BigDecimal. Only
        // rounding instances are normalized, and an overflow there makes the value undefined.
        if (value == null || !normalize || !roundValue) {
            buffer = value;
        } else {
            buffer = normalize(value, getScale(), getPrecision());
        }
    }

    /** Присвоение значения из строки; при ошибке разбора значение становится неопределенным. */
    protected void setString(String value) {
        try {
            // Separators are adjusted before the blank check. Parse errors make the value
            // undefined instead of propagating.
            value = Str.adjustSeparators(value);
            if (Str.isNull(value)) {
                setNull();
            } else {
                setBigDecimal(new BigDecimal(value), true);
            }
        } catch (StringIndexOutOfBoundsException e) {
            setNull();
        } catch (NumberFormatException e) {
            setNull();
        }
    }

    /**
     * Сменить знак у Decimal'ла.
     * 
     * @return новый Decimal тех же точности и значения с противоположным знаком.
     */
    public Decimal negate() {
        // The result does not round, so later assignments into it keep exact values.
        Decimal temp = createDecimal(precision, scale, false);
        if (!isNull()) {
            temp.setBigDecimal(toBigDecimal().negate(), false);
        }
        return temp;
    }

    protected Decimal createDecimal(int precision, int scale, boolean round) {
        return new Decimal(precision, scale, round);
    }

    protected Decimal createDecimal(int precision, int scale) {
        return new Decimal(precision, scale);
    }

    protected Decimal createDecimal() {
        return new Decimal();
    }

    /**
     * Сложить Decimal с Decimal'ом. Если точность суммы превышает максимальную, то точность приравнивается максимальной, а число знаков после запятой принимается по умолчанию.
     * 
     * @param val Decimal с которым происходит сложение.
     */
    public Decimal add(Decimal val) {
        // сложение с null возвращает всегда null
        int newPrecision = Math.max(precision, val.precision) + 1;
        // One extra digit holds a carry: (8,2) + (5,3) gives precision 9, scale 3. Scale -1 on
        // both sides stays floating.
        int newScale = Math.max(scale, val.scale);
        if (newPrecision > MAX_PRECISION) {
            newPrecision = MAX_PRECISION;
            newScale = BASE_SCALE;
        }
        Decimal d = createDecimal(newPrecision, newScale, false);
        // The sum is exact and unrounded and may have more fraction digits than newScale;
        // normalize() rounds it only for display.
        if (!isNull() && !val.isNull()) {
            d.setBigDecimal(toBigDecimal().add(val.toBigDecimal()), false);
        }
        return d;
    }

    public Decimal add(Object o) {
        if (o instanceof Decimal)
            return add((Decimal) o);
        else
            return add(valueOf(o));
    }

    /**
     * Вычесть Decimal. Если точность разности превышает максимальную, то точность приравнивается максимальной, а число знаков после запятой принимается по умолчанию.
     * 
     * @param val Decimal который вычитается.
     */
    public Decimal subtract(Decimal val) {
        // вычитание c null возвращает всегда null
        int newPrecision = Math.max(precision, val.precision) + 1;
        // Same layout rule as add.
        int newScale = Math.max(scale, val.scale);
        if (newPrecision > MAX_PRECISION) {
            newPrecision = MAX_PRECISION;
            newScale = BASE_SCALE;
        }
        Decimal d = createDecimal(newPrecision, newScale, false);
        if (!isNull() && !val.isNull()) {
            d.setBigDecimal(toBigDecimal().subtract(val.toBigDecimal()), false);
        }
        return d;
    }

    public Decimal subtract(Object o) {
        if (o instanceof Decimal)
            return subtract((Decimal) o);
        else
            return subtract(valueOf(o));
    }

    /**
     * Умножение двух Decimal. Если точность произведения превышает максимальную, то точность приравнивается максимальной, а число знаков после запятой принимается по умолчанию.
     * 
     * @param val Decimal который множится.
     */
    public Decimal multiply(Decimal val) {
        // умножение с null возвращает всегда null
        int newPrecision;
        int newScale;
        // When both scales are fixed, precisions and scales add, so (8,2) * (6,3) gives (14,5).
        // With a floating side the fixed fraction digits are subtracted from the precision and the
        // scale becomes BASE_SCALE, so (16,-1) * (8,2) gives (22,2).
        if (scale >= 0 && val.scale >= 0) {
            newPrecision = precision + val.precision;
            newScale = scale + val.scale;
        } else {
            newPrecision = precision + val.precision
                    - (scale < 0 ? 0 : scale)
                    - (val.scale < 0 ? 0 : val.scale)
            ;
            newScale = BASE_SCALE;
        }
        if (newPrecision > MAX_PRECISION) {
            newPrecision = MAX_PRECISION;
            newScale = BASE_SCALE;
        }
        Decimal d = createDecimal(newPrecision, newScale, false);
        if (!isNull() && !val.isNull()) {
            d.setBigDecimal(toBigDecimal().multiply(val.toBigDecimal()), false);
        }
        return d;
    }

    public Decimal multiply(Object o) {
        return multiply(valueOf(o));
    }

    /**
     * Поделить Decimal на Decimal. Частное вычисляется с максимальным числом знаков после запятой и округлением половины вверх.
     * 
     * @param val Decimal на который происходит деление.
     */
    public Decimal divide(Decimal val) throws IllegalArgumentException {
        // Precision is clamped to 16..32 and the scale is always BASE_SCALE. The quotient itself
        // carries 32 fraction digits, rounded half up. A zero divisor makes BigDecimal throw
        // ArithmeticException.
        int newPrecision = precision + val.precision;
        if (newPrecision < BASE_PRECISION) {
            newPrecision = BASE_PRECISION;
        } else if (newPrecision > MAX_PRECISION) {
            newPrecision = MAX_PRECISION;
        }
        Decimal d = createDecimal(newPrecision, BASE_SCALE, false);
        if (!isNull() && !val.isNull()) {
            d.setBigDecimal(this.toBigDecimal().divide(val.toBigDecimal(), MAX_PRECISION, BigDecimal.ROUND_HALF_UP), false);
        }
        return d;
    }

    public Decimal divide(Object o) {
        return divide(valueOf(o));
    }

    /**
     * Функция возвращает остаток от деления.
     * 
     * @param value Decimal на который происходит деление.
     */
    public Decimal mod(Decimal value) {
        Decimal dd = createDecimal(BASE_PRECISION, 0);
        if (!isNull() && !value.isNull()) {
            // Both operands are first truncated toward zero to integers, and the remainder takes
            // the dividend's sign: 7.9 mod 2.5 is 7 mod 2 = 1, and -7 mod 2 is -1. A divisor that
            // truncates to zero throws ArithmeticException. The result is normalized to 16 digits
            // and becomes undefined if it is longer.
            dd.setBigDecimal(new BigDecimal(this.toBigDecimal().toBigInteger()
                            .divideAndRemainder(value.toBigDecimal().toBigInteger())[1]
                    , 0)
                    , true
            );
        }
        return dd;
    }

    private static final BigDecimal[] onesCache = new BigDecimal[MAX_PRECISION];
    static {
        // Entry i-1 holds 10^i with scale i, that is, the value 1 written with i fraction digits.
        BigInteger ten = BigInteger.valueOf(10);
        for (int i = 1; i <= MAX_PRECISION; i++) {
            onesCache[i - 1] = new BigDecimal(ten.pow(i), i);
        }
    }

    /** Проверка соответствия значения с указанной точностью и scale. */
    private BigDecimal normalize(BigDecimal value, int scale, int precision) {
        // Only a fixed scale is rounded and range-checked; with scale -1 the value passes through
        // unchanged. An overflow yields null, which callers store as the undefined value instead
        // of raising an error.
        if (scale >= 0) {
            value = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
            // проверка попадания модуля значения в диапазон, допустимый точностью precision
            BigInteger n = value.unscaledValue();
            if (n.signum() < 0) {
                n = n.negate();
            }
            BigDecimal one;
            // Precisions above MAX_PRECISION reuse the last entry. Precision must be at least 1,
            // which the constructor enforces, or the index goes negative.
            if (precision <= onesCache.length) {
                one = onesCache[precision - 1];
            } else {
                one = onesCache[MAX_PRECISION - 1];
            }
            // The unscaled magnitude is divided by 10^precision and compared with one. Every cache
            // entry is numerically 1, so the check fails exactly when the rounded value needs more
            // than precision digits. Example with precision 5, scale 2: 123.456 becomes 123.46,
            // unscaled 12346, and 0.12346 < 1, so it is kept. 1234.5 becomes 1234.50, unscaled
            // 123450, and 1.2345 >= 1, so the result is null.
            if (one.compareTo(new BigDecimal(n, precision)) <= 0) {
                value = null; // переполнение
            }
        }
        return value;
    }

    /** Нормализовать эту decimal. */
    BigDecimal normalize() {
        BigDecimal r = buffer;
        // This is the display form. A floating scale is rounded to BASE_SCALE. An unrounded
        // arithmetic result is rounded to its declared scale only when its fraction is at least as
        // long as the precision; otherwise the stored value is shown as is. The value must be
        // defined.
        if (getScale() < 0) {
            r = r.setScale(BASE_SCALE, BigDecimal.ROUND_HALF_UP);
        } else {
            if (!roundValue && r.scale() >= getPrecision()) {
                r = r.setScale(getScale(), BigDecimal.ROUND_HALF_UP);
            }
        }
        return r;
    }

    /**
     * Возвращает признак того что decimal содержит неопределенное значение.
     * 
     * @return true, если значение неопределено.
     */
    public boolean isNull() {
        return buffer == null;
    }

    /** Делает текущую decimal неопределенной. */
    public void setNull() {
        buffer = null;
    }

    /** Присвоение значения произвольного типа; неподдерживаемые типы дают неопределенное значение. */
    public I4GLType set(Object value) {
        if (value == null) {
            setNull();
        } else {
            Class c = value.getClass();
            // Matching is by exact class, so another Decimal subclass falls through to the Number
            // branch and is converted through long or double.
            if (c == CLASS || c == com.zaltefen.fc.ix.lang.Money.CLASS) {
                set((Decimal) value);
            } else if (value instanceof BigDecimal) {
                set((BigDecimal) value);
            } else if (c == Str.CLASS) {
                set((String) value);
            } else if (value instanceof Number) {
                set((Number) value);
            } else {
                setNull();
            }
        }
        return this;
    }

    /**
     * Присвоить decimal значение decimal'а, содержащегося в переменной value. Если точность, масштаб или признак округления value отличаются от this, значение приводится к точности this с округлением.
     * 
     * @param value Decimal чтобы присвоить.
     */
    public Decimal set(Decimal value) {
        if (value == null || value.isNull()) {
            setNull();
        } else {
            // The value is re-rounded only when the source layout or rounding flag differs. With
            // an identical layout the same BigDecimal is shared, which is harmless since
            // BigDecimal is immutable.
            setBigDecimal(value.toBigDecimal(), value.roundValue != this.roundValue || value.precision != this.precision || value.scale != this.scale);
        }
        return this;
    }

    /**
     * Присвоить decimal значение BigDecimal. Значение приводится к точности this с округлением.
     */
    public Decimal set(BigDecimal value) {
        if (value == null) {
            setNull();
        } else {
            setBigDecimal(value, true);
        }
        return this;
    }

    /**
     * Присвоение числа.
     * 
     * @param value Присваемое значение Number
     */
    public Decimal set(Number value) {
        if (value == null) {
            setNull();
        } else {
            long lng = Math.abs(value.longValue());
            double dbl = Math.abs(value.doubleValue());
            // Fractional numbers go through their double text, read without the separators, so 2.5
            // stays 2.5. Integral ones, including 3.0, go through longValue. A double too large for
            // long also fails the round test, because Math.round saturates, so it takes the text
            // path too, and an infinite one, which has no text to read, is undefined.
            if (Double.isInfinite(dbl)) {
                setNull();
            } else if (dbl != lng && Math.round(dbl) - dbl != 0) {
                setBigDecimal(toBigDecimal(value.doubleValue()), true);
            } else {
                setBigDecimal(BigDecimal.valueOf(value.longValue()), true);
            }
        }
        return this;
    }

    /** Присвоение значения из строки. */
    public Decimal set(String value) {
        if (Str.isNull(value)) {
            setNull();
        } else {
            setString(value);
        }
        return this;
    }

    /**
     * Создает новый экземпляр decimal с теми же точностью и масштабом и присваивает ему значение текущей без проверки на переполнение и без округления.
     */
    public Decimal newInstance() {
        // Keeps the rounding flag but copies the value without re-checking it against the layout.
        Decimal temp = createDecimal(precision, scale, roundValue);
        if (!isNull()) {
            temp.setBigDecimal(toBigDecimal(), false);
        }
        return temp;
    }

    @Override
    public Object clone() {
        return newInstance();
    }

    public static Decimal valueOf(boolean value) {
        Decimal d = getNull();
        d.setValueOf(value);
        return d;
    }

    void setValueOf(boolean value) {
        // The undefined instance from getNull() is re-laid out in place. Integer sources always
        // fit their fixed precision, so they are stored without normalization.
        precision = BOOLEAN_PRECISION;
        scale = BOOLEAN_SCALE;
        setBigDecimal(value ? ONE.buffer : ZERO.buffer, false);
    }

    /**
     * Преобразование из <code>short</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>short</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(short value) {
        Decimal d = getNull();
        d.setValueOf(value);

        return d;
    }

    void setValueOf(short value) {
        precision = SHORT_PRECISION;
        scale = SHORT_SCALE;
        setBigDecimal(Decimal.toBigDecimal(value), false);
    }

    /**
     * Преобразование из <code>int</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>int</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(int value) {
        Decimal d = getNull();
        d.setValueOf(value);

        return d;
    }

    void setValueOf(int value) {
        precision = INT_PRECISION;
        scale = INT_SCALE;
        setBigDecimal(Decimal.toBigDecimal(value), false);
    }

    /**
     * Преобразование из <code>long</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>long</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(long value) {
        Decimal d = getNull();
        d.setValueOf(value);

        return d;
    }

    void setValueOf(long value) {
        precision = LONG_PRECISION;
        scale = LONG_SCALE;
        setBigDecimal(Decimal.toBigDecimal(value), false);
    }

    /**
     * Преобразование из <code>float</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>float</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(float value) {
        Decimal d = getNull();
        d.setValueOf(value);

        return d;
    }

    void setValueOf(float value) {
        precision = FLOAT_PRECISION;
        scale = FLOAT_SCALE;
        // With scale -1 normalization leaves the value unchanged, so the flag has no effect for
        // float and double.
        setBigDecimal(Decimal.toBigDecimal(value), true);
    }

    /**
     * Преобразование из <code>double</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>double</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(double value) {
        Decimal d = getNull();
        d.setValueOf(value);

        return d;
    }

    void setValueOf(double value) {
        precision = DOUBLE_PRECISION;
        scale = DOUBLE_SCALE;
        setBigDecimal(Decimal.toBigDecimal(value), true);
    }

    /**
     * Преобразование из <code>String</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>String</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(String value) {
        Decimal d = getNull();
        if (value != null)
            d.setValueOf(value);

        return d;
    }

    void setValueOf(String value) {
        String v[] = { null };
        // An unparseable string still yields zero, with precision and scale derived from its text.
        // A blank string leaves v[0] null, the value undefined and the default layout from
        // getNull().
        BigDecimal bd = Decimal.toBigDecimal(value, v);
        if ((value = v[0]) != null) {
            int dotPos = value.indexOf('.');
            int len = value.length();
            // пропуск ведущих нулей
            int start = 0;
            while (start < len && value.charAt(start) == '0') {
                start++;
            }
            int prec, scal;
            if (dotPos == -1) {
                // Without a dot only integer digits count, and precision never drops below
                // INT_PRECISION, so "000123" gives precision 10, scale 0.
                prec = len - start;
                if (prec < INT_PRECISION) {
                    prec = INT_PRECISION;
                }
                scal = 0;
            } else {
                // пропуск завершающих нулей
                int end = len - 1;
                while (end >= 0 && value.charAt(end) == '0') {
                    end--;
                }
                // Example "00123.4500": leading zeros stop at index 2, trailing zeros stop at
                // index 7 and the dot is at 5, so scale is 2 and precision is 5. end - start
                // leaves out one position of the span, which offsets the dot.
                scal = end - dotPos;
                prec = Math.max(end - start, 1);
            }
            precision = prec;
            scale = scal;
        }
        setBigDecimal(bd, false);
    }

    /**
     * Преобразование из <code>Char</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>Char</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(Char value) {
        Decimal d = getNull();
        if (value != null)
            d.setValueOf(Str.valueOf(value));

        return d;
    }

    /**
     * Преобразование из <code>Date</code> в <code>Decimal</code>.
     * 
     * @param d Значение <code>Date</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(Date d) {
        if (d == null)
            return getNull();

        return valueOf(d.intValue());
    }

    /**
     * Преобразование из <code>BigDecimal</code> в <code>Decimal</code>.
     * 
     * @param value Значение <code>BigDecimal</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static Decimal valueOf(BigDecimal value) {
        Decimal d = getNull();
        if (value != null)
            d.setValueOf(value);

        return d;
    }

    void setValueOf(BigDecimal value) {
        // bitLength * 0.3 approximates the decimal digit count of the unscaled value (log10 2 is
        // about 0.301) and may fall one short. Example: 123.45 has unscaled 12345, which is 14
        // bits, and 14 * 0.3 = 4.2. That gives precision 4 and scale 2, so the first assignment
        // overflows to null and the retry with precision 5 succeeds.
        int estimatedPrecision = (int) (value.unscaledValue().bitLength() * 2.4f / 8.f), valueScale = value.scale();
        if (valueScale > estimatedPrecision)
            estimatedPrecision = valueScale;
        if (estimatedPrecision <= 0)
            estimatedPrecision = 1;
        precision = (estimatedPrecision > MAX_PRECISION ? MAX_PRECISION : estimatedPrecision);
        // Keeps the estimated integer digits and gives the rest to the fraction. When the estimate
        // exceeds MAX_PRECISION, fraction digits are cut, down to zero.
        scale = precision - (estimatedPrecision - valueScale);
        if (scale < 0)
            scale = 0;
        setBigDecimal(value, true);
        // Only one retry is made: widen precision while it is below MAX_PRECISION, otherwise give
        // up one fraction digit. At 32 digits with scale 0 the value stays undefined.
        if (isNull()) {
            // попытка исправить неточный расчет precision и расширить ширину
            if (precision < MAX_PRECISION) {
                precision++;
            } else if (scale > 0) {
                scale--;
            } else {
                return;
            }
            setBigDecimal(value, true);
        }
    }

    /**
     * Преобразование из <code>Object</code> в <code>Decimal</code>. Поддерживаемые типы значений: BigDecimal; Decimal; Money; Char, Str, Date, Bool, Character и числовые типы Java; для Str и Date используются
     * <code>Decimal.valueOf(String)</code> и <code>Decimal.valueOf(Date)</code>, соответственно.
     */
    public static Decimal valueOf(Object value) {
        if (value == null)
            return getNull();
        Class c = value.getClass();
        if (c == CLASS || c == Money.CLASS)
            return (Decimal) value;
        if (c == Str.CLASS)
            return valueOf((String) value);
        if (c == Char.CLASS)
            return valueOf((Char) value);
        if (value instanceof BigDecimal)
            return valueOf((BigDecimal) value);
        if (c == Int.CLASS)
            return valueOf(((Integer) value).intValue());
        if (c == Shrt.CLASS)
            return valueOf(((Short) value).shortValue());
        if (c == Lng.CLASS)
            return valueOf(((Long) value).longValue());
        if (c == Dbl.CLASS)
            return valueOf(((Double) value).doubleValue());
        if (c == Flt.CLASS)
            return valueOf(((Float) value).floatValue());
        if (c == Date.CLASS)
            return valueOf((Date) value);
        if (c == Bool.CLASS)
            return valueOf(((Boolean) value).booleanValue());
        // A char widens to int in this call, so the result is the character code; for example '5'
        // gives 53.
        if (value instanceof Character)
            return valueOf(((Character) value).charValue());
        return getNull();
    }

    public BigDecimal toBigDecimal() {
        return buffer;
    }

    public Object toObject() {
        return toBigDecimal();
    }

    /**
     * Преобразование из <code>short</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>short</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(short value) {
        // The Shrt null sentinel counts as undefined and maps to null.
        if (Shrt.isNull(value)) {
            return null;
        }
        return BigDecimal.valueOf(value);
    }

    /**
     * Преобразование из <code>int</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>int</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(int value) {
        if (Int.isNull(value)) {
            return null;
        }
        return BigDecimal.valueOf(value);
    }

    /**
     * Преобразование из <code>long</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>long</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(long value) {
        if (Lng.isNull(value)) {
            return null;
        }
        return BigDecimal.valueOf(value);
    }

    /**
     * Преобразование из <code>float</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>float</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(float value) {
        if (Flt.isNull(value)) {
            return null;
        }
        // Going through the shortest decimal text keeps 0.1f as 0.1 instead of its full binary
        // expansion.
        String strValue = String.valueOf(value);
        try {
            return new BigDecimal(strValue);
        } catch (NumberFormatException e) {
            return new BigDecimal(Str.normalize(strValue));
        }
    }

    /**
     * Преобразование из <code>double</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>double</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(double value) {
        if (Dbl.isNull(value)) {
            return null;
        }
        String strValue = String.valueOf(value);
        try {
            return new BigDecimal(strValue);
        } catch (NumberFormatException e) {
            return new BigDecimal(Str.normalize(strValue));
        }
    }

    /**
     * Преобразование из <code>String</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>String</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(String value) {
        return toBigDecimal(value, (String[]) null);
    }

    /** Преобразование строки в BigDecimal. */
    static BigDecimal toBigDecimal(String value, String... v) {
        // Blank input, or input that becomes empty after cleaning, gives null. v[0] receives the
        // cleaned text only when parsing is attempted.
        if (Str.isNull(value) || (value = Str.adjustSeparators(Str.normalize(value))).length() == 0) {
            return null;
        }
        if (v != null) {
            v[0] = value;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            // Unlike setString, a parse failure here yields zero, not the undefined value.
            return ZERO.buffer;
        }
    }

    /**
     * Преобразование из <code>Char</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>Char</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(Char value) {
        return toBigDecimal(value.stringValue());
    }

    /**
     * Преобразование из <code>Object</code> в <code>BigDecimal</code>. Поддерживаемые типы значений: BigDecimal; Decimal; Money; Char, Str, Bool и числовые типы Java.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        Class c = value.getClass();
        if (c == CLASS || c == Money.CLASS)
            return ((Decimal) value).toBigDecimal();
        if (c == Char.CLASS)
            return toBigDecimal(((Char) value).stringValue());
        if (c == Str.CLASS)
            return toBigDecimal((String) value);
        if (c == Int.CLASS)
            return toBigDecimal(((Integer) value).intValue());
        if (c == Shrt.CLASS)
            return toBigDecimal(((Short) value).shortValue());
        if (c == Lng.CLASS)
            return toBigDecimal(((Long) value).longValue());
        if (c == Flt.CLASS)
            return toBigDecimal(((Float) value).floatValue());
        if (c == Dbl.CLASS)
            return toBigDecimal(((Double) value).doubleValue());
        if (c == Bool.CLASS)
            return toBigDecimal(((Boolean) value).booleanValue());
        return null;
    }

    /**
     * Преобразование из <code>boolean</code> в <code>BigDecimal</code>.
     * 
     * @param value Значение <code>boolean</code>, которое нужно преобразовать
     * @return Результат преобразования
     */
    public static BigDecimal toBigDecimal(boolean value) {
        return (value ? ONE : ZERO).toBigDecimal();
    }

    /**
     * Преобразование decimal в строку. Число цифр после запятой зависит от количества цифр после запятой в decimal.
     * 
     * @return decimal как строку.
     */
    @Override
    public String toString() {
        if (!isNull()) {
            return Str.format(Str.valueOf(normalize()), getNumberFormat());
        } else {
            // An undefined value prints as precision + 1 spaces, plus one for a fixed fraction.
            return com.zaltefen.fc.ix.lang.Str.spaces(precision + 1 + (scale > 0 ? 1 : 0));
        }
    }

    public boolean booleanValue() {
        // Any defined value is true, zero included.
        if (isNull()) {
            return false;
        }
        return true;
    }

    @Override
    public short shortValue() {
        if (!isNull()) {
            BigDecimal d = this.toBigDecimal();
            // Values outside the short range give the Shrt null sentinel, and fractions are
            // truncated.
            if (d.compareTo(MAX_SHORT) <= 0 && d.compareTo(MIN_SHORT) >= 0) {
                return d.shortValue();
            }
        }
        return Shrt.getNull();
    }

    @Override
    public int intValue() {
        if (!isNull()) {
            BigDecimal d = this.toBigDecimal();
            if (d.compareTo(MAX_INT) <= 0 && d.compareTo(MIN_INT) >= 0) {
                return d.intValue();
            }
        }
        return Int.getNull();
    }

    @Override
    public long longValue() {
        if (!isNull()) {
            BigDecimal d = this.toBigDecimal();
            if (d.compareTo(MAX_LONG) <= 0 && d.compareTo(MIN_LONG) >= 0) {
                return d.longValue();
            }
        }
        return Lng.getNull();
    }

    @Override
    public float floatValue() {
        if (!isNull()) {
            return toBigDecimal().floatValue();
        }
        return Flt.getNull();
    }

    @Override
    public double doubleValue() {
        if (!isNull()) {
            return toBigDecimal().doubleValue();
        }
        return Dbl.getNull();
    }

    /**
     * Преобразование decimal в строку форматирования.
     * 
     * @param format Формат вывода decimal.
     * @return decimal как строку.
     */
    public String format(String format) {
        if (format == null || format.trim().equals("")) {
            // The field width is precision plus one, plus one more for a fixed fraction; for
            // example (5,2) gives 7.
            int fullLength = (precision + (scale > 0 ? 2 : 1));
            if (!isNull()) {
                // Side effect: the stored value is replaced by its normalized form and may become
                // undefined on overflow. A number wider than the field comes back as blanks.
                buffer = normalize(toBigDecimal(), getScale(), getPrecision());
                String number = Str.valueOf(toBigDecimal());
                int len = number.length();
                if (len <= fullLength) {
                    StringBuffer tmp = new StringBuffer(fullLength);
                    int paddingLen = fullLength - len;
                    if (paddingLen > 0) {
                        tmp.append(Str.spaces(paddingLen));
                    }
                    tmp.append(number);
                    return tmp.toString();
                }
            }
            return com.zaltefen.fc.ix.lang.Str.spaces(fullLength);
        }
        if (isNull())
            return Str.spaces(format.length());
        return Str.format(toBigDecimal(), format);
    }

    /** Размер decimal, если преобразовать в строку. */
    public int getDisplaySize() {
        return precision + 1 + (scale > 0 ? 1 : 0);
    }

    /**
     * Проверяет равенство этой decimal decimal-у.
     * 
     * @param value Равнозначное значение в Decimal
     * @return true в случае, если decimal'ы равны.
     */
    public boolean equals(Decimal value) {
        // Unlike compareTo, an undefined value on either side gives false, even when both are
        // undefined. So x.equals(x) is false for an undefined x.
        return !(isNull() || value.isNull()) && compareTo(value) == 0;
    }

    /**
     * Проверяет равенство этой decimal decimal-у.
     * 
     * @param value Любой объект, эквивалентный decimal-у
     * @return true в случае, если decimal'ы равны.
     */
    @Override
    public boolean equals(Object value) {
        return equals(valueOf(value));
    }

    /**
     * Проверяет неравенство этой decimal decimal-у.
     * 
     * @param value Равнозначное значение в Decimal
     * @return true в случае, если decimal'ы не равны.
     */
    public boolean notEquals(Decimal value) {
        return !(isNull() || value.isNull()) && compareTo(value) != 0;
    }

    /**
     * Проверяет больше эта decimal чем decimal.
     * 
     * @param value Равнозначное значение в Decimal
     * @return true в случае, если decimal больше.
     */
    public boolean greater(Decimal value) {
        return !(isNull() || value.isNull()) && compareTo(value) > 0;
    }

    /**
     * Проверяет эта decimal меньше decimal-а.
     * 
     * @param value Равнозначное значение в Decimal
     * @return true в случае, если decimal меньше.
     */
    public boolean less(Decimal value) {
        return !(isNull() || value.isNull()) && compareTo(value) < 0;
    }

    /**
     * Проверяет эта decimal больше, либо равна decimal-у.
     * 
     * @param value Равнозначное значение в Decimal
     * @return true в случае, если decimal больше или равна.
     */
    public boolean greaterOrEqual(Decimal value) {
        return !(isNull() || value.isNull()) && compareTo(value) >= 0;
    }

    /**
     * Проверяет эта decimal меньше, либо равна decimal-у.
     * 
     * @param value Равнозначное значение в Decimal
     * @return true в случае, если decimal меньше или равна.
     */
    public boolean lessOrEqual(Decimal value) {
        return !(isNull() || value.isNull()) && compareTo(value) <= 0;
    }

    /**
     * Неопределенное значение считается меньше любого определенного.
     * 
     * @return -1 если this < value, 0 если this == value, +1 если this > value
     */
    public int compareTo(BigDecimal value) {
        // An undefined value sorts below any defined one, and two undefined values compare equal.
        // The comparison is numeric, so 2.0 and 2.00 are equal.
        if (buffer == null) {
            if (value == null) {
                return 0;
            }
            return -1;
        }
        if (value == null) {
            return 1;
        }
        return buffer.compareTo(value);
    }

    public int compareTo(Decimal value) {
        return compareTo(value.toBigDecimal());
    }

    public int compareTo(Object value) {
        return compareTo(valueOf(value));
    }

    /**
     * Проверка на соответствие значения корректности для значения decimal.
     */
    public boolean isValidValue(Object value) {
        return value.getClass() == Str.CLASS && isValidValue((String) value);
    }

    /** Проверка на соответствие корректности строки для значения decimal. */
    boolean isValidValue(String value) {
        // Blank is valid because it stands for the undefined value. The text is not parsed here,
        // so store() rejects bad numbers after set().
        value = value.trim();
        if (Str.isNull(value)) {
            return true;
        }
        value = Str.adjustSeparators(value);
        return !Str.isNull(value);
    }

    public static void initialize(Decimal... array) {
        Obj.initI4GLType(array);
    }

    public static void initialize(Object... matrix) {
        Obj.initI4GLType(matrix);
    }

    /** Заполняет массив новыми decimal заданной точности. */
    public static Decimal[] allocate(Decimal[] array, int precision) {
        return allocate(array, precision, -1);
    }

    public static Decimal[] allocate(Decimal[] array, int precision, int scale) {
        int len = array.length;
        for (int i = 0; i < len; i++) {
            array[i] = new Decimal(precision, scale);
        }
        return array;
    }

    /** Рекурсивно заполняет вложенные массивы decimal заданной точности. */
    public static Object[] allocate(Object[] matrix, int precision) {
        return allocate(matrix, precision, -1);
    }

    public static Object[] allocate(Object[] matrix, int precision, int scale) {
        int len = matrix.length;
        // Slots holding neither kind of array are left untouched; Decimal arrays are refilled with
        // new undefined instances.
        for (int i = 0; i < len; i++) {
            Object o = matrix[i];
            if (o instanceof Decimal[]) {
                allocate((Decimal[]) o, precision, scale);
            } else if (o instanceof Object[]) {
                allocate((Object[]) o, precision, scale);
            }
        }
        return matrix;
    }

    /** Степень. */
    public Decimal pow(Decimal source) {
        Decimal tmp = createDecimal(precision, scale);
        if (isNull() || source.isNull()) {
            // do nothing
        } else {
            double a = doubleValue();
            // The exponent is truncated to an integer and the power is computed in double, so only
            // about 15 to 17 significant digits survive. The result is rounded into this layout
            // and becomes undefined on overflow.
            double b = source.intValue();
            if (Dbl.isNull(a) || Dbl.isNull(b) || Double.isInfinite(Math.pow(a, b))) {
                // do nothing
            } else {
                tmp.set(new BigDecimal(Double.toString(Math.pow(a, b))));
            }
        }
        return tmp;
    }

    /**
     * Метод, вызываемый при присваивании строки в decimal. При недопустимом введенном значении возвращает false.
     * 
     * @param value обрабатываемое значение.
     * @return boolean заданное значение прошло проверку
     */
    public boolean store(Object value) {
        String str = null;
        if (value == null) {
            setNull();
        } else if (value.getClass() == Str.CLASS && isValidValue(str = (String) value)) {
            // A non-empty string that fails parsing or overflows restores the old value and
            // reports false. An empty or blank string clears the value and succeeds.
            BigDecimal oldValue = buffer;
            set(str); // will validate value
            if (str.trim().length() > 0 && isNull()) {
                buffer = oldValue;
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /** Возвращает текущий объект. */
    public Object retrieve() {
        return this;
    }

    /** Создает неопределенный экземпляр класса. */
    public static Decimal getNull() {
        return new Decimal();
    }

    /** Паралельно копирует n decimal'ов из массива source в массив target. */
    public static void copy(Decimal[] target, Decimal... source) {
        // Copies pairwise up to the shorter length. Every target element must already exist, and
        // each value is fitted to that target's layout.
        int len = Math.min(target.length, source.length);
        for (int i = 0; i < len; i++) {
            target[i].set(source[i]);
        }
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    /** Округлить decimal. */
    public Decimal round(int newScale) {
        // The constructor rejects newScale above the precision. The value is rounded half up and
        // becomes undefined if it no longer fits.
        Decimal d = createDecimal(getPrecision(), newScale);
        d.setBigDecimal(toBigDecimal(), true);
        return d;
    }

    protected void setScale(int scale) {
        this.scale = scale;
        // The existing value is re-rounded to the new scale; an overflow leaves it undefined.
        buffer = isNull() ? null : normalize(toBigDecimal(), scale, precision);
    }

    protected boolean roundValue;

    /** Десятичный разделитель. */
    protected static char decimalSeparator;

    /** Разделитель трех разрядов. */
    protected static char thousandSeparator;

    /** Установить decimal separator. */
    public static void setDecimalSeparator(char decimalSeparatorChar) {
        // This is static, so the change applies to every Decimal at once.
        decimalSeparator = decimalSeparatorChar;
    }

    /** Вернуть decimal separator. */
    public static char getDecimalSeparator() {
        return decimalSeparator;
    }

    /** Установить thousand separator. */
    public static void setThousandSeparator(char thousandSeparatorChar) {
        thousandSeparator = thousandSeparatorChar;
    }

    /** Получить thousand separator. */
    public static char getThousandSeparator() {
        return thousandSeparator;
    }

    // initialization code
    static {
        decimalSeparator = '.';
        thousandSeparator = ',';
    }
}
