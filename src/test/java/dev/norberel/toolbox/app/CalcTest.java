/*
 * Unit tests pin the numeric rules of Calc, Exps and Tex: half-up rounding, number text that
 * parses back exactly, uncertainty figures, the ΔR0 sum, scientific notation with carry, a
 * least-squares line fit and its degenerate inputs, and formula widths measured with a stub
 * measurer.
 */
package dev.norberel.toolbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 实验计算所依赖的修约、不确定度与拟合规则。 */
public class CalcTest {

    @Test
    public void fixedRoundsHalfUpOnTheBinaryValue() {
        assertEquals("0.13", Calc.fixed(0.125, 2));   // exact tie goes up
        assertEquals("-0.13", Calc.fixed(-0.125, 2)); // and away from zero
        // 2.675 is stored slightly below the tie, so it rounds down even though the decimal text
        // looks like a tie.
        assertEquals("2.67", Calc.fixed(2.675, 2));   // 2.67499999… in binary
    }

    @Test
    public void numWritesTextThatParsesBack() {
        double[] v = {0.1, 100, 0.0000183, -1.5e-7, 1e21};
        // Large values get an explicit "+" in the exponent; each string must parse back to the
        // identical double, since the tolerance is 0.
        String[] s = {"0.1", "100", "0.0000183", "-1.5e-7", "1e+21"};
        for (int i = 0; i < v.length; i++) {
            assertEquals(s[i], Calc.num(v[i]));
            assertEquals(v[i], Calc.parse(s[i]), 0);
        }
    }

    @Test
    public void uncertaintyKeepsTwoFiguresForLeading1Or2ElseOne() {
        assertEquals("0.023", Calc.roundValue(0.0234));
        assertEquals("0.6", Calc.roundValue(0.56));
        assertEquals("-0.023", Calc.roundValue(-0.0234));
        double[] u = Calc.roundU(0.0234);
        assertEquals(0.023, u[0], 1e-12);
        // The second element is the decimal-place count: 0.023 has three.
        assertEquals(3, u[1], 0);
        // 2.9999999999 reads as leading digit 3: one figure, no decimals
        u = Calc.roundU(2.9999999999);
        assertEquals(3, u[0], 1e-12);
        assertEquals(0, u[1], 0);
    }

    @Test
    public void deltaR0WeighsTenthsAndFiveIntegerDigits() {
        // 123456.7: 7×0.005 + 6×0.005 + 5×10×0.002 + 4×100×0.001 + 3×1000×0.001 + 2×10000×0.001 = 23.565,
        // the sixth integer digit adds nothing, and six digits count the residue: + 6×0.03
        assertEquals(23.745, Calc.deltaR0Val(123456.7, 0.03), 1e-9);
        // The process text ends with the result to four decimals and the unit.
        assertTrue(Calc.deltaR0Proc(123456.7, 0.03).endsWith("= 23.7450 Ω"));
        // 12.96 is read as "13.0": 3×0.005 + 1×10×0.002 + 2×0.03
        assertEquals(0.095, Calc.deltaR0Val(12.96, 0.03), 1e-12);
        // 0.04 is read as "0.0": only the residue, once
        assertEquals(0.03, Calc.deltaR0Val(0.04, 0.03), 1e-12);
    }

    @Test
    public void scientificFormatCarriesIntoTheExponent() {
        assertEquals("1.235e+5", Exps.ex(123456, 3));
        // 9.9996 rounds to a mantissa of 10.000 at three decimals, which carries into the exponent
        // as 1.000e+1.
        assertEquals("1.000e+1", Exps.ex(9.9996, 3));
        assertEquals("1.602e-19", Exps.ex(1.602e-19, 3));
        assertEquals("1.235\\times10^{+5}", Exps.sciTex(123456));
    }

    @Test
    public void linearFit() {
        // x̄ = 2.5, ȳ = 3.75, Sxx = 5, Sxy = 3.5, Syy = 4.75 → b = 0.7, a = 2, r = 3.5/√(5×4.75)
        double[] f = Exps.linFit(new double[]{1, 2, 3, 4}, new double[]{2, 4, 5, 4});
        assertEquals(2.0, f[0], 1e-12);
        assertEquals(0.7, f[1], 1e-12);
        assertEquals(3.5 / Math.sqrt(5 * 4.75), f[2], 1e-12);
        // f[3] holds the number of points used.
        assertEquals(4, f[3], 0);
        // a falling line keeps the sign of r
        assertEquals(-3.5 / Math.sqrt(5 * 4.75), Exps.linFit(new double[]{1, 2, 3, 4}, new double[]{4, 5, 4, 2})[2], 1e-12);
        // A single point, or all x equal (Sxx = 0), yields null; all y equal gives Sxy = Syy = 0,
        // so r is 0/0, which is NaN.
        assertNull(Exps.linFit(new double[]{1}, new double[]{1}));
        assertNull(Exps.linFit(new double[]{3, 3}, new double[]{1, 2}));
        assertTrue(Double.isNaN(Exps.linFit(new double[]{1, 2}, new double[]{5, 5})[2]));
    }

    // 公式排版：开头、关系符或左括号后的负号是正负号，紧贴后面的数；\text 里的空格照样占位，\mathrm 里的不占
    @Test
    public void texSignsHugTheirOperandAndTextKeepsSpaces() {
        // Tex.M is a shared static, so it is swapped for a fixed-width measurer and restored in
        // finally for the other tests.
        Tex.Measurer was = Tex.M;
        Tex.M = new Tex.Measurer() {   // 每个字符宽 1 em
            public float width(String s, float px, boolean italic, boolean cjk, boolean bold) { return s.length() * px; }
            public float ascent(float px, boolean cjk, boolean bold) { return px; }
            public float descent(float px, boolean cjk, boolean bold) { return px / 4; }
        };
        try {
            assertEquals(2, Tex.box("-b", 1).w, 1e-6);
            // Four characters plus 0.25 em on each side of "=" gives 4.5; the minus after "=" is a
            // sign and adds no spacing.
            assertEquals(4.5, Tex.box("a=-b", 1).w, 1e-6);   // "=" 两侧各 .25em
            assertEquals(4, Tex.box("(-b)", 1).w, 1e-6);
            // The space inside \text counts as a character (width 3); inside \mathrm it is dropped
            // (width 2).
            assertEquals(3, Tex.box("\\text{a b}", 1).w, 1e-6);
            assertEquals(2, Tex.box("\\mathrm{a b}", 1).w, 1e-6);
        } finally {
            Tex.M = was;
        }
    }
}
