package cc.alnerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneUtilsTest {

    @Test
    public void countsOnlyTheCjkBlockAsChinese() {
        assertTrue(PhoneUtils.isChinese('中'));
        assertTrue(PhoneUtils.isChinese('\u9FA5'));
        assertFalse(PhoneUtils.isChinese('\uAC00'));
        assertFalse(PhoneUtils.isChinese('a'));
    }

    @Test
    public void spellsHanziInPinyinWithoutTonesAndKeepsTheRest() {
        assertEquals("zhongguo A1", PhoneUtils.toPinyin("中国 A1", PhoneUtils.getRegistry()));
        assertEquals("lv", PhoneUtils.toPinyin("绿", PhoneUtils.getRegistry()));
    }
}
