package com.torrovel.confluence.plugins.mockups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MockupsMacroTest {

    @Test
    void slurpKeepsACharacterSplitBetweenTwoReads() throws Exception {
        // 4095 bytes of "a", then the two bytes of "é" on either side of the 4096-byte boundary.
        String text = "a".repeat(4095) + "é";
        assertEquals("aé", MockupsMacro.slurp(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).substring(4094));
    }
}
