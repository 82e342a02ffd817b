/*
 * Each call builds one RGB image of the captcha's size and paints the background. It then lays the
 * text out character by character from left to right and adds the optional noise lines and frame,
 * both in the font colour. The result is returned as PNG bytes.
 */
package com.zalderen.pmes.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import org.zkoss.zul.Captcha;
import org.zkoss.zul.impl.CaptchaEngine;

/**
 * Draws the image of a ZK captcha (the sign-up page's): its text, one turned character at a
 * time in the captcha's fonts and colours, with noise lines and a frame when the captcha asks
 * for them. ZK CE ships no such engine; zk.xml names this one.
 */
public class CaptchaImageEngine implements CaptchaEngine {
    /**
     * Shared by every call, so fonts, angles and noise lines differ from one image to the next,
     * even for the same text.
     */
    private final Random random = new Random();

    @Override
    public byte[] generateCaptcha(Object data) {
        Captcha captcha = (Captcha) data;
        int width = captcha.getIntWidth();
        int height = captcha.getIntHeight();
        String text = captcha.getValue();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(captcha.getBgRGB()));
        g.fillRect(0, 0, width, height);
        Color fontColor = new Color(captcha.getFontRGB());
        g.setColor(fontColor);
        // Splits the width into one more slot than there are characters; e.g. width 200 and 4
        // characters give step 40, so characters sit at x = 20, 60, 100 and 140. Empty text draws
        // no characters.
        int step = width / (text.length() + 1);
        for (int i = 0; i < text.length(); i++) {
            // With no fonts set on the captcha, the index is drawn over its default fonts instead.
            int fontCount = captcha.getFonts().isEmpty() ? captcha.getDefaultFonts().length : captcha.getFonts().size();
            Font font = captcha.getFont(random.nextInt(fontCount));
            g.setFont(font.deriveFont(Font.BOLD, height * 0.6f));
            // Tilt in radians, from -0.25 up to just under 0.25.
            double angle = (random.nextDouble() - 0.5) * 0.5;
            int x = step / 2 + i * step;
            int y = height * 2 / 3;
            // Rotates about the character's own baseline point and turns back after drawing, so
            // one character's tilt does not add to the next one's.
            g.rotate(angle, x, y);
            g.drawString(String.valueOf(text.charAt(i)), x, y);
            g.rotate(-angle, x, y);
        }
        if (captcha.isNoise()) {
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 3; i++) {
                g.drawLine(0, random.nextInt(height), width, random.nextInt(height));
            }
        }
        if (captcha.isFrame()) {
            // One less than the size, so the right and bottom edges fall inside the image.
            g.drawRect(0, 0, width - 1, height - 1);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot draw the captcha", e);
        }
        return out.toByteArray();
    }
}
