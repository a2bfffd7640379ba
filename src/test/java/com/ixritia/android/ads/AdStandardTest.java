/*
 * Checks how AdStandard breaks ad text into rows by drawing it on a recording canvas and reading
 * back each drawn string, and checks the gradient colour from Function.getFixColor.
 */
package com.ixritia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class AdStandardTest {

	/**
	 * 36 single-width characters, exactly one full row.
	 */
	private static final String COLUMNS_36 = "abcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Draws the ad once on a 320x48 canvas and returns the drawn strings in order; each entry is
	 * one row.
	 */
	private static List<String> rows(String text) {
		AdStandard ad = new AdStandard(RuntimeEnvironment.getApplication(), "#000000", null, text, "#FFFFFF", null);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888));
		ad.displayAD(canvas, 320, 48);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			rows.add(drawn.getDrawnTextEvent(i).text);
		}
		return rows;
	}

	@Test
	public void textIsSplitInRowsOf36ColumnsAFullWidthCharacterCountingTwo() {
		assertEquals(Arrays.asList(COLUMNS_36), rows(COLUMNS_36));
		assertEquals(Arrays.asList(COLUMNS_36, "xyz"), rows(COLUMNS_36 + "xyz"));
		// a full-width character that would cross column 36 starts the second row
		String columns35 = COLUMNS_36.substring(1);
		assertEquals(Arrays.asList(columns35, "あいう"), rows(columns35 + "あいう"));
		// half-width katakana counts one
		String kana = "ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔ";
		assertEquals(Arrays.asList(kana, "ﾕ"), rows(kana + "ﾕ"));
		// past 72 columns: two rows of 36, the rest left out
		assertEquals(Arrays.asList(COLUMNS_36, COLUMNS_36), rows(COLUMNS_36 + COLUMNS_36 + "more"));
	}

	@Test
	public void gradientTopIsTheBaseColourHalfwayToWhite() {
		// Each channel is averaged with the second colour's and rounded down: 0x33 → (51+255)/2 =
		// 153 = 0x99, 0x66 → 178 = 0xb2, 0xCC → 229 = 0xe5.
		assertEquals("#99b2e5", Function.getFixColor("#3366CC", "#FFFFFF"));
		// each channel keeps two digits
		assertEquals("#000008", Function.getFixColor("#000000", "#000010"));
	}
}
