/*
 * Builds a labelled combo for choosing one of five channels by index 0 to 4, restores the choice
 * from a preference key, and savePreference writes it back. The items are Integers, and a custom
 * renderer shows each one as a name beside a small drawn icon. Callers react to changes through
 * addChannelListener and read the choice with getSelectedChannel, which returns the selected
 * index.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

final class PxlGrbCChanHelper {
    JComboBox channelCombo;
    JPanel panel;
    private String preferenceKey;

    PxlGrbCChanHelper(HP hp, String lblTxt, String toolTip, String preferenceKey) {
        this.preferenceKey = preferenceKey;
        JLabel label = new JLabel(lblTxt);
        // Each item's value equals its index, which the renderer relies on to look up the name and
        // icon.
        this.channelCombo = new JComboBox<Integer>(new Integer[]{0, 1, 2, 3, 4});
        this.channelCombo.setRenderer(new _ChannelComboRenderer());
        this.channelCombo.setToolTipText(toolTip);
        UIUtils.useSmallFont(this.channelCombo);
        // The bounds passed are 0 and the item count minus one, that is 0..4, with 0 as the
        // fallback.
        this.channelCombo.setSelectedIndex(PFileManager.getIntClamped(preferenceKey, 0, 0, this.channelCombo.getItemCount() - 1));
        hp.attachKeyHandler("UneditableJComboBox", this.channelCombo);
        this.panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        this.panel.add(label);
        this.panel.add(this.channelCombo);
    }

    final void addChannelListener(ItemListener iL) {
        this.channelCombo.addItemListener(iL);
    }

    final void setPanelVisible(boolean vis) {
        this.panel.setVisible(vis);
    }

    final void savePreference() {
        PFileManager.putInt(this.preferenceKey, this.channelCombo.getSelectedIndex());
    }

    final void setComboEnabled(boolean enabled) {
        this.channelCombo.setEnabled(enabled);
    }

    final int getSelectedChannel() {
        return this.channelCombo.getSelectedIndex();
    }

    static class _ChannelComboRenderer
    extends JLabel
    implements ListCellRenderer {
        /**
         * The order must match the Integer items 0 to 4; the leading space pads the text away from
         * the icon.
         */
        private static String[] channelNames = new String[]{" RGB", " Hue", " Saturation", " Brightness", " Luminance"};

        _ChannelComboRenderer() {
            this.setOpaque(true);
            this.setHorizontalAlignment(SwingConstants.LEFT);
            this.setVerticalAlignment(SwingConstants.CENTER);
            this.setPreferredSize(new Dimension(97, 16));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The value is unboxed directly as the channel index.
            int channel = (Integer)value;
            if (isSelected) {
                this.setBackground(list.getSelectionBackground());
                this.setForeground(list.getSelectionForeground());
            } else {
                this.setBackground(list.getBackground());
                this.setForeground(list.getForeground());
            }
            // A new icon is drawn on every render call.
            this.setIcon(_ChannelComboRenderer.createChannelIcon(channel));
            this.setText(channelNames[channel]);
            this.setFont(list.getFont());
            return this;
        }

        /**
         * The image is a 32x16 transparent ARGB image; each swatch fills a 30-pixel-wide band
         * starting at y = 2, leaving the right two columns empty.
         */
        static ImageIcon createChannelIcon(int index) {
            BufferedImage chI = ImUtils.createArgbImage(32, 16);
            Graphics2D gr = chI.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            gr.setColor(ImUtils.TRANSPARENT);
            gr.fillRect(0, 0, 32, 16);
            if (0 == index) {
                gr.setColor(Color.red);
                gr.fillRect(0, 2, 30, 4);
                gr.setColor(Color.green);
                gr.fillRect(0, 6, 30, 4);
                gr.setColor(Color.blue);
                gr.fillRect(0, 10, 30, 4);
            } else if (1 == index) {
                // A step of 1/30 moves across the hue circle over 30 columns, from 0 up to 29/30.
                float h = 0.0f;
                float deltaH = 0.033333335f;
                for (int px = 0; px < 30; ++px) {
                    Color hC = new Color(Color.HSBtoRGB(h, 1.0f, 1.0f));
                    gr.setColor(hC);
                    gr.drawLine(px, 2, px, 12);
                    h += deltaH;
                }
            } else if (3 == index) {
                // Brightness is a horizontal black-to-white gradient; luminance below uses the
                // same colours along a diagonal ending at (30,12).
                gr.setPaint(new GradientPaint(0.0f, 0.0f, Color.black, 30.0f, 0.0f, Color.white, false));
                gr.fillRect(0, 2, 30, 12);
            } else if (4 == index) {
                gr.setPaint(new GradientPaint(0.0f, 0.0f, Color.black, 30.0f, 12.0f, Color.white, false));
                gr.fillRect(0, 2, 30, 12);
            } else if (2 == index) {
                // Each column raises saturation by 1/30 and brightness by 1/60 from 0.5, reaching
                // about 0.98 at column 29; each of the 12 rows steps hue by 1/12. Pixels are
                // written with setRGB directly.
                float s = 0.0f;
                float l = 0.5f;
                float deltaS = 0.033333335f;
                float deltaL = 0.016666668f;
                float deltaH = 0.083333336f;
                for (int px = 0; px < 30; ++px) {
                    float h = 0.0f;
                    for (int py = 0; py < 12; ++py) {
                        chI.setRGB(px, py + 2, Color.HSBtoRGB(h, s, l));
                        h += deltaH;
                    }
                    s += deltaS;
                    l += deltaL;
                }
            }
            gr.dispose();
            return new ImageIcon(chI);
        }
    }

}
