/*
 * Derives a calculated test value from two operands and judges it against optional min and max
 * bounds. Each operand comes either from the current list of test values or from the value stored
 * for the device's last test with the same test reason. calculateValue is the entry point. It
 * resolves the operands, applies one of four operations, rounds the result to two decimals, and
 * fills a TestValueCalcResult.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestValueDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestValueCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestValueCalculator.class);

    private final GalnenorApp app;
    private final List<TestValue> testValues;
    private final int deviceId;
    private final String prufanlass;
    private final TestValueDAO testValueDAO;
    private final TestDAO testDAO;

    public TestValueCalculator(GalnenorApp app, List<TestValue> testValues, int deviceId, String prufanlass) {
        this.app = app;
        this.testValues = testValues;
        this.deviceId = deviceId;
        this.prufanlass = prufanlass;
        this.testValueDAO = new TestValueDAO(app);
        this.testDAO = new TestDAO(app);
    }

    public TestValueCalculator(GalnenorApp app, List<TestValue> testValues, int deviceId, String prufanlass, TestValueDAO testValueDAO, TestDAO testDAO) {
        this.app = app;
        this.testValues = testValues;
        this.deviceId = deviceId;
        this.prufanlass = prufanlass;
        this.testValueDAO = testValueDAO;
        this.testDAO = testDAO;
    }

    /**
     * Returns null for values that are not marked as calculated, so callers must handle null. If
     * either operand is missing or unparseable, the verdict is "N/A" and the value holds the error
     * string.
     */
    public TestValueCalcResult calculateValue(TestValue testValue) {
        if (testValue.getKalkuliert() == 1) {
            Double operand1 = this.getOperand(testValue.getBmWerte1(), testValue.getWert1lp());
            Double operand2 = this.getOperand(testValue.getBmWerte2(), testValue.getWert2lp());
            if (operand1 != null && operand2 != null) {
                return calculate(testValue, operand1, operand2);
            }
            return new TestValueCalcResult("N/A", app.getString(R.string.test_value_error));

        }
        return null;
    }

    /**
     * A flag of 1 reads the operand from the last stored test. Any other flag reads it from the
     * current values.
     */
    private Double getOperand(int testValueId, int lastTestFlag) {
        String operandValue = null;
        if (lastTestFlag == 1) {
            operandValue = getOperandValueFromLastTest(testValueId);
        } else {
            operandValue = getOperandFromActualValues(testValueId);
        }
        return getDoubleValue(operandValue);
    }

    /**
     * The first entry with a matching id wins. Null means the id is absent.
     */
    private String getOperandFromActualValues(int testValueId) {
        for (TestValue value :
                testValues) {
            if (value.getTestValueId() == testValueId) {
                return value.getValue();
            }
        }
        return null;
    }

    private String getOperandValueFromLastTest(int testValueId) {
        // The last test is looked up again on every call, once per operand that needs it.
        Integer lastTestId = this.testDAO.findLastTest(this.deviceId, this.prufanlass);
        if (lastTestId != null) {
            return this.testValueDAO.findTestValue(lastTestId, testValueId);
        } else {
            return null;
        }

    }

    private TestValueCalcResult calculate(TestValue testValue, Double operand1, Double operand2) {
        Double calculated = null;
        switch (testValue.getOperation()) {
            case 0: // Addieren
                calculated = operand1 + operand2;
                break;
            case 1: // Subtrahieren
                calculated = operand1 - operand2;
                break;
            case 2: // Teilen
                // Unboxed comparison, so both 0.0 and -0.0 give "N/A" instead of a division.
                if (operand2 == 0) {
                    return new TestValueCalcResult("N/A", app.getString(R.string.test_value_error));
                }
                calculated = operand1 / operand2;
                break;
            case 3: // Multiplizieren
                calculated = operand1 * operand2;
                break;

            default:
                break;
        }
        // An unknown operation code leaves calculated null, so the result keeps its empty verdict
        // and value.
        TestValueCalcResult calcResult = new TestValueCalcResult();
        if (calculated != null) {
            // BigDecimal.valueOf works from the double's shortest decimal string. For example
            // 2.675 rounds HALF_UP to 2.68, and 10 divided by 3 becomes 3.33.
            BigDecimal bigDecimal = BigDecimal.valueOf(calculated);
            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            this.setCalculatedValue(testValue, bigDecimal.doubleValue(), calcResult);
        } else {
            LOGGER.warn("Not allowed operation {}", testValue.getOperation());
        }
        return calcResult;
    }

    private void setCalculatedValue(TestValue testValue, Double calculated, TestValueCalcResult calcResult) {
        // The value is the double's string form, so 5 appears as "5.0".
        calcResult.setValue("" + calculated);
        Double minValue = getDoubleValue(testValue.getMin());
        Double maxValue = getDoubleValue(testValue.getMax());
        // Both bounds are inclusive, so a value equal to min or max passes. A missing or
        // unparseable bound is not checked.
        if ((minValue != null && calculated < minValue)
                ||
                (maxValue != null && calculated > maxValue)) {
            calcResult.setUrteil(app.getString(R.string.test_value_error));
        } else {
            calcResult.setUrteil(app.getString(R.string.test_value_pass));
        }
    }

    /**
     * Returns null for null input or for any string Double.valueOf rejects. The failure is logged
     * as a warning.
     */
    private Double getDoubleValue(String value) {
        if (value != null) {
            try {
                return Double.valueOf(value);
            } catch (Exception ex) {
                LOGGER.warn("Cannot get double value from string {}", value);
            }
        }
        return null;
    }
}
