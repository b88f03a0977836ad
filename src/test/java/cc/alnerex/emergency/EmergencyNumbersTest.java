package cc.alnerex.emergency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmergencyNumbersTest {

    @Test
    public void matchesOnlyWholeNumbersOfThePattern() {
        assertTrue(EmergencyNumbers.matchesNumberPattern("+86800123"));
        assertFalse(EmergencyNumbers.matchesNumberPattern("86800123"));
        assertFalse(EmergencyNumbers.matchesNumberPattern("+86800"));
        assertFalse(EmergencyNumbers.matchesNumberPattern("x+86800123"));
    }

    @Test
    public void listsNumbersPerRegionExactly() {
        assertTrue(EmergencyNumbers.countryEmergencyNumbers.get("JP").contains("#9110"));
        assertTrue(EmergencyNumbers.countryEmergencyNumbers.get("RU").contains("02"));
        assertFalse(EmergencyNumbers.countryEmergencyNumbers.get("RU").contains("2"));
    }

    @Test
    public void listsAustraliasTripleZero() {
        assertTrue(EmergencyNumbers.countryEmergencyNumbers.get("AU").contains("000"));
    }
}
