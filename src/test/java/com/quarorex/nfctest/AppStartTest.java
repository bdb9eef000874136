package com.quarorex.nfctest;

import android.content.Context;
import android.widget.Button;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTest {
    @Test
    public void opensOnHomeWithSixTabsAndSwitchesToDark() throws Exception {
        start();
        String text = screen();
        for (String tab : new String[]{"首页", "NFC", "图片", "更新", "蓝牙", "公告"}) assertTrue(tab, text.contains(tab));
        assertTrue(text.contains("版本 1.2.3"));
        tap("深色");
        assertEquals(2, activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getInt("theme", 0));
        Button home = null;
        for (android.widget.TextView view : com.quarorex.nfctest.standin.Screen.views(activity))
            if (view instanceof Button && "首页".contentEquals(view.getText())) home = (Button) view;
        assertEquals(0xffa8c7ff, home.getCurrentTextColor());
        assertTrue(home.isSelected());
    }

    @Test
    public void logHidesNfcPayloadsAndStaysWithinItsBounds() throws Exception {
        assertEquals("[NFC backup bytes omitted]", DiagnosticLog.sanitize("RX nb0=00ff"));
        assertEquals("[NFC text payload omitted]", DiagnosticLog.sanitize("write YM4:1:2"));
        assertEquals(3000 + " [truncated]".length(), DiagnosticLog.sanitize("x".repeat(3500)).length());
        assertEquals("[empty]", DiagnosticLog.sanitize(null));
        File file = Files.createTempFile("diagnostic", ".log").toFile();
        DiagnosticLog log = new DiagnosticLog(file);
        for (int i = 0; i < DiagnosticLog.MAX_LINES + 20; i++) log.append("line " + i);
        String[] lines = log.snapshot().split("\n");
        assertEquals(DiagnosticLog.MAX_LINES, lines.length);
        assertTrue(lines[0].endsWith(" line 20"));
        for (int i = 0; i < 100; i++) log.append("y".repeat(2900));
        assertTrue(log.snapshot().getBytes("UTF-8").length <= DiagnosticLog.MAX_BYTES);
        log.error("upload", new IllegalStateException("boom"));
        assertTrue(log.snapshot().contains("ERROR phase=upload type=java.lang.IllegalStateException message=boom"));
        assertFalse(new DiagnosticLog(file).snapshot().isEmpty());
    }
}
