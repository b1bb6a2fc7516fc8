/*
 * Converts between XML text and Java values, one nested subclass per target type. Each subclass
 * parses in convertFromString and overrides convertToString only where toString is not the wanted
 * text form. Most parsers catch their format exception, pass it to conversionFailed, which only
 * traces it, and return null, so unparsable text gives null rather than an exception. Dates and
 * floating-point infinities have their own text forms, which the matching parser reads back.
 */
package calrinor.xml;

import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jdom.CDATA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.StringUtil;

public abstract class TypeConverter<T> {
  protected final Logger log = LoggerFactory.getLogger(this.getClass());
  /**
   * Taken from the subclass's generic superclass, e.g. DoubleConverter gives "class
   * java.lang.Double", and used in trace messages; a subclass must extend TypeConverter directly
   * with a concrete type argument, or this cast or index fails during construction.
   */
  protected final String type = ((ParameterizedType) getClass().getGenericSuperclass())
      .getActualTypeArguments()[0].toString();

  protected TypeConverter() {}
  
  /**
   * Only traces the failure; each caller here then returns null itself.
   */
  protected void conversionFailed(String value, Throwable e) {
    if (log.isTraceEnabled()) {
      log.trace(String.format("Unable to convert %s to %s", value, type), e);
    }
  }

  /**
   * Null passes through as null.
   */
  public String convertToString(T value) {
    return value == null ? null : value.toString();
  }

  public abstract T convertFromString(String value);

  static class CDATAConverter extends TypeConverter<CDATA> {
    public CDATA convertFromString(String value) {
      return new CDATA(value);
    }

    public String convertToString(CDATA value) {
      return value.getText();
    }
  }

  static class UUIDConverter extends TypeConverter<UUID> {
    public UUID convertFromString(String value) {
      return UUID.fromString(value);
    }
  }

  static class StringConverter extends TypeConverter<String> {
    public String convertFromString(String value) {
      return value;
    }
  }
  
  static class DateConverter extends TypeConverter<Date> {
    /**
     * SimpleDateFormat is not thread-safe, so each use of these shared static instances locks on
     * the instance.
     */
    private static final DateFormat dateFormatWithGmtOffset = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Has no zone field, so text without an offset is parsed in the JVM's default time zone.
     */
    private static final DateFormat dateFormatWithoutGmtOffset = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss");

    private static final Pattern DotNetDatePattern = Pattern
        .compile("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d");
    private static final Pattern JavaDatePattern = Pattern
        .compile("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d\\d\\d");
    private static final Pattern Html5DatePattern = Pattern
        .compile("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d");

    public Date convertFromString(String value) {
      try {
        // find matches anywhere in the text, and the no-offset pattern also matches text that
        // carries an offset, so both offset forms must be tested first; parse also ignores
        // trailing text, so the wrong order would silently drop the offset.
        boolean isDotNet = DotNetDatePattern.matcher(value).find();
        if (isDotNet || JavaDatePattern.matcher(value).find()) {
          if (isDotNet) {
            // The offset colon is the last one in the text; removing it turns +05:30 into +0530,
            // the form the Z letter parses.
            int colonLocation = value.lastIndexOf(":");
            value = value.substring(0, colonLocation) + value.substring(colonLocation + 1);
          }
          synchronized (dateFormatWithGmtOffset) {
            return dateFormatWithGmtOffset.parse(value);
          }
        } else if (Html5DatePattern.matcher(value).find()) {
          synchronized (dateFormatWithoutGmtOffset) {
            return dateFormatWithoutGmtOffset.parse(value);
          }
        } else {
          // Thrown only to reach the catch below, so unknown formats are traced and give null like
          // unparsable ones.
          throw new ParseException("Unrecognized date format: " + value, 0);
        }
      } catch (ParseException e) {
        conversionFailed(value, e);
        return null;
      }
    }

    /**
     * Always writes the offset form, which JavaDatePattern recognizes when read back; fractional
     * seconds are not kept.
     */
    public String convertToString(Date value) {
      synchronized (dateFormatWithGmtOffset) {
        return dateFormatWithGmtOffset.format(value);
      }
    }
  }

  static class BigDecimalConverter extends TypeConverter<BigDecimal> {
    public BigDecimal convertFromString(String value) {
      try {
        return new BigDecimal(value);
      } catch (NumberFormatException e) {
        conversionFailed(value, e);
        return null;
      }
    }
  }

  static class DoubleConverter extends TypeConverter<Double> {
    public Double convertFromString(String value) {
      try {
        return Double.parseDouble(value);
      } catch (NumberFormatException e) {
        // Checked only after parseDouble fails, since the XML spellings INF and -INF are not ones
        // it accepts.
        if ("INF".equals(value)) {
          return Double.POSITIVE_INFINITY;
        } else if ("-INF".equals(value)) {
          return Double.NEGATIVE_INFINITY;
        }
        
        conversionFailed(value, e);
        return null;
      }
    }

    public String convertToString(Double value) {
      return ((double) value == Double.POSITIVE_INFINITY) ? "INF"
          : ((double) value == Double.NEGATIVE_INFINITY) ? "-INF" : value.toString();
    }
  }

  static class FloatConverter extends TypeConverter<Float> {
    public Float convertFromString(String value) {
      try {
        return Float.parseFloat(value);
      } catch (NumberFormatException e) {
        if ("INF".equals(value)) {
          return Float.POSITIVE_INFINITY;
        }
        else if ("-INF".equals(value)) {
          return Float.NEGATIVE_INFINITY;
        }
        
        conversionFailed(value, e);
        return null;
      } 
    }

    public String convertToString(Float value) {
        return ((float)value == Float.POSITIVE_INFINITY)
            ? "INF"
            : ((float)value == Float.NEGATIVE_INFINITY)
                ? "-INF"
                : value.toString();
    } 
  }

  static class LongConverter extends TypeConverter<Long> {
    public Long convertFromString(String value) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        conversionFailed(value, e);
        return null;
      }
    }
  }

  static class IntegerConverter extends TypeConverter<Integer> {
    public Integer convertFromString(String value) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        conversionFailed(value, e);
        return null;
      }
    }
  }

  static class ShortConverter extends TypeConverter<Short> {
    public Short convertFromString(String value) {
      try {
        // Out-of-range text such as 40000 also throws here, so it gives null rather than wrapping.
        return Short.parseShort(value);
      } catch (NumberFormatException e) {
        conversionFailed(value, e);
        return null;
      }
    }
  }

  static class CharacterConverter extends TypeConverter<Character> {
    public Character convertFromString(String value) {
      Character result;
      // Empty text gives null; otherwise only the first character is kept, so "abc" gives 'a'.
      if (value.length() == 0) {
        result = null;
      } else {
        result = value.charAt(0);
      }
      
      return result;
    }
  }

  static class ByteConverter extends TypeConverter<Byte> {
    public Byte convertFromString(String value) {
      try {
        // Parsed as an int and then narrowed, so values outside the byte range wrap: 200 gives -56
        // and 256 gives 0; only text that is not an int gives null.
        return new Byte((byte)Integer.parseInt(value));
      } catch (NumberFormatException e) {
        conversionFailed(value, e);
        return null;
      }
    }

    public String convertToString(Byte value) {
      // Writes the unsigned reading, so -56 becomes 200, which parses back to the same byte.
      return Integer.toString(value & 0xFF);
    }
  }

  static class BooleanConverter extends TypeConverter<Boolean> {
    public Boolean convertFromString(String value) {
      // parseBoolean reports unparsable text as null rather than by throwing, so the trace here
      // carries no exception.
      Boolean result = StringUtil.parseBoolean(value);
      if (result == null && log.isTraceEnabled()) {
        log.trace(String.format("Unable to convert %s to %s", value, type));
      }
      return result;
    }
  }
}
