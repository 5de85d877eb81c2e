/*
 * Spray-can paint tool: while the mouse is held, a background thread drops random pixels of the
 * current paint around the last pointer position about ten times a second, or over the whole image
 * when global spray is ticked. onPress records the position and starts the thread once per stroke;
 * later calls made while dragging only move the position the thread reads. onRelease clears the
 * thread field, which ends the thread's loop, waits for the thread, and then finishes the
 * operable. The pixels per batch come from the density box, which readDensity turns into a
 * fraction, and from the brush size.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class SpCnTl extends SizeableBmTl implements Runnable {
    /**
     * Set by onPress and cleared by onRelease; the running thread keeps spraying only while it is
     * still the thread stored here.
     */
    private volatile Thread sprayThread;
    /**
     * True only while the spray thread sleeps between batches, so onRelease interrupts a sleep but
     * never a batch in progress.
     */
    volatile boolean sleeping = false;
    private int sprayWidth;
    private int sprayHeight;
    /**
     * Fraction of the brush or image area painted per batch, from 0.01 to 0.2.
     */
    private float density;
    private JComboBox densityBox;
    private JCheckBox globalCheck;

    SpCnTl(HP hp, ImCanv canv) {
        super(hp, canv);
    }

    @Override
    final Icon getIcon() {
        return UIUtils.loadImageIcon("spray_can.gif");
    }

    @Override
    final String getTitle() {
        return "Spray can";
    }

    @Override
    final void describe(StyledDocument document) {
        // Each run is text or an icon, with an optional style name as its second element.
        QG.appendRuns(document,
                new Object[][] {
                        { "    " },
                        { getIcon() },
                        { "  " },
                        { "Spray Can Tool:", "bold_und" },
                        { "   Sprays paint wherever you click in a resizable square, circle or diamond shape." },
                        { "\n\n              If the [ " },
                        { UIUtils.loadImageIcon("locked_padlock.gif") },
                        { " ] button is on, then the relative width and height of the spray is kept the same." },
                        { "\n              Use a spray " }, { "Density", "regular_und" }, { " of  " },
                        { UIUtils.loadImageIcon("spray_1_perc.gif") }, { "  to spray lightly and  " },
                        { UIUtils.loadImageIcon("spray_20_perc.gif") }, { "  to spray heavily." },
                        { "\n              If " }, { "Global spray", "regular_und" },
                        { " is ticked then everywhere is sprayed." },
                        { "\n\n              Hold down the [ Ctrl ] key to paint straight lines up, down, left, right only." },
                        { "\n\n              If an area of the image is selected (the  " },
                        { owner.selectionAreaButton.getSelectedIcon() },
                        { "  button is on), then only that area can be sprayed." }
                });
    }

    @Override
    final void savePrefs() {
        // These keys must match the ones read back in createPopup and initPanel.
        PFileManager.putInt("spray_can_tool_width", brushWidth);
        PFileManager.putInt("spray_can_tool_height", brushHeight);
        PFileManager.putInt("spray_can_shape", getShape());
        PFileManager.putBoolean("spray_can_lock_aspect", isLockAspect());
        PFileManager.putInt("spray_can_density", densityBox.getSelectedIndex());
        PFileManager.putBoolean("spray_can_global", globalCheck.isSelected());
        PFileManager.putBoolean("spray_can_feather", isFeathered());
        PFileManager.putInt("spray_can_feath_width", getFeatherWidth());
    }

    @Override
    protected final void initPanel() {
        // Default index 1 selects the second icon, a density of 0.02; the icon order must match
        // the cases in readDensity.
        int densityIndex = PFileManager.getInt("spray_can_density", 1);

        Object[] icons;
        (icons = new Object[5])[0] = UIUtils.loadImageIcon("spray_1_perc.gif");
        icons[1] = UIUtils.loadImageIcon("spray_2_perc.gif");
        icons[2] = UIUtils.loadImageIcon("spray_5_perc.gif");
        icons[3] = UIUtils.loadImageIcon("spray_10_perc.gif");
        icons[4] = UIUtils.loadImageIcon("spray_20_perc.gif");

        densityBox = new JComboBox(icons);
        densityBox.setSelectedIndex(densityIndex);
        owner.attachKeyHandler("UneditableJComboBox", densityBox);

        JPanel densityPanel;
        (densityPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0))).add(new JLabel("Density: "));
        densityPanel.add(densityBox);

        globalCheck = new JCheckBox(" Global spray");
        owner.bindActions(globalCheck, null);
        globalCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                setOptionsVisible(globalCheck.isSelected());
            }
        });

        globalCheck.setSelected(PFileManager.getBoolean("spray_can_global", false));

        JPanel panel;
        (panel = new JPanel(new BorderLayout())).add(globalCheck, BorderLayout.NORTH);
        panel.add(densityPanel, BorderLayout.CENTER);
        panel.add(UIUtils.createSizedPanel(1, 8), BorderLayout.SOUTH);

        // Needed when the saved value is false, since setSelected above then fires no item event.
        setOptionsVisible(globalCheck.isSelected());
        optionsPanel = panel;
    }

    @Override
    final void onPress(PaintOpInfo info, boolean drag) {
        // Runs on press and on every drag: each call refreshes the spray position, but a thread is
        // created only when none is running, so a drag steers the existing thread.
        updateSize();
        PntOperable operable = info.getOperable();
        Point point = info.getPoint();
        lastX = point.x;
        lastY = point.y;
        sprayWidth = operable.getImageWidth();
        sprayHeight = operable.getImageHeight();
        // Double-checked under the lock so that two quick calls cannot start two threads; the
        // field is volatile for the unlocked check.
        if (sprayThread == null) {
            synchronized (this) {
                if (sprayThread == null) {
                    sprayThread = new Thread(this);
                    sprayThread.setDaemon(true);
                    sprayThread.start();
                }
            }
        }
    }

    @Override
    final void onRelease(PaintOpInfo info) {
        Thread thread;
        // A release with no running thread, such as a second release, does nothing.
        if (sprayThread != null) {
            synchronized (this) {
                // Clearing the field under the lock makes the thread's loop test fail; the
                // interrupt only cuts a sleep short.
                thread = sprayThread;
                sprayThread = null;
                if (sleeping)
                    thread.interrupt();
            }
            // The operable is finished only after the thread has stopped, so its last batch is
            // part of the stroke.
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            info.getOperable().setOptions(false, false);
            resetState();
        }
    }

    @Override
    final HPopupWin createPopup(PaintOpInfo info) {
        // Defaults when nothing is saved: a 30 by 30 brush, shape 0, locked aspect, and feathering
        // off with a width of 10.
        buildPopup(PFileManager.getInt("spray_can_tool_width", 30), PFileManager.getInt("spray_can_tool_height", 30),
                PFileManager.getInt("spray_can_shape", 0), PFileManager.getBoolean("spray_can_lock_aspect", true),
                "Spray", PFileManager.getBoolean("spray_can_feather", false),
                PFileManager.getInt("spray_can_feath_width", 10));
        return null;
    }

    @Override
    final void clearState(PaintOpInfo info) {
        super.clearState(info);
        // Drops the UI references; initPanel must run again before the next stroke, since run
        // reads both controls.
        densityBox = null;
        sprayThread = null;
        globalCheck = null;
    }

    /**
     * Hides the width, height and feather options when global is true, because global spray covers
     * the whole image whatever the brush size.
     */
    final void setOptionsVisible(boolean global) {
        global = !global;
        widthOption.setVisible(global);
        heightOption.setVisible(global);
        featherOption.setVisible(global);
    }

    public final void run() {
        sleeping = false;
        if (needsClear)
            clearPrevious();
        // Density is read once per stroke, so changing the box while spraying takes effect at the
        // next press.
        readDensity();
        do {
            try {
                if (!globalCheck.isSelected()) {
                    applyAt(lastX, lastY);
                } else {
                    sprayWholeArea();
                }
                canvas.repaint();
                // Checked before sleeping, so a release during a batch ends the thread without
                // waiting another 100 ms.
                if (Thread.currentThread() != sprayThread)
                    break;
                sleeping = true;
                Thread.sleep(100L);
                sleeping = false;
            } catch (InterruptedException e) {
                break;
            }
        } while (Thread.currentThread() == sprayThread);

        sleeping = false;
    }

    @Override
    protected final void applyCircleAt(int i, int j) {
        PntOperable pntOperable = canvas.getActiveOperable();
        PrecalcedPnt paintable = canvas.precalcedPaint;
        // Brush fields are copied once, so every sample in a batch uses the same size.
        double radiusX_ = radiusX;
        double radiusY_ = radiusY;
        double width_ = brushWidth;
        double height_ = brushHeight;
        // The test is a circle of radius radiusX scaled by height/width: with a 30 by 20 brush and
        // radiusX of 15, an offsetX of 9 allows |offsetY| up to 20/30 × 12 = 8.
        double radiusXSquared = radiusX_ * radiusX_;
        double aspect = height_ / width_;
        // Samples per batch: density times sizeFactor(), rounded up, so any positive product gives
        // at least one sample.
        int count = (int) Math.ceil(density * sizeFactor());
        PntOpAffArea area = pntOperable.getAffectedArea();
        boolean evenWidth = brushWidth % 2 == 0;
        boolean evenHeight = brushHeight % 2 == 0;
        int featherSize = getFeatherWidth();
        boolean feathered = isFeathered() && featherSize > 0;
        // Feather alpha is (1 + distance to the mask edge) / (featherSize + 1): with a feather of
        // 10, a pixel on the edge gets 1/11 and one 10 pixels in gets full strength.
        double featherSteps = featherSize + 1.0;
        BrshMask featherMask = null;
        if (feathered)
            featherMask = getBrushShape((int) Math.ceil(i - radiusX_), (int) Math.ceil(j - radiusY_));
        // Samples outside the ellipse are dropped, not redrawn, so a circle paints fewer pixels
        // than count.
        for (int n = 0; n < count; n++) {
            double maxOffsetY;
            double offsetX = width_ * Math.random() - radiusX_;
            double offsetY;
            // keep only points that fall inside the ellipse
            if (Math.abs((offsetY = height_ * Math.random() - radiusY_)) <= (maxOffsetY = aspect * Math.sqrt(radiusXSquared - offsetX * offsetX))) {
                int px = evenWidth ? (int) Math.floor(i + offsetX) : (int) Math.round(i + offsetX);
                int py = evenHeight ? (int) Math.floor(j + offsetY) : (int) Math.round(j + offsetY);
                if (feathered)
                    pntOperable.paintPixelAlpha(px, py, paintable,
                            (float) ((1.0D + featherMask.distanceToEdge(px, py)) / featherSteps));
                else
                    pntOperable.paintPixel(px, py, paintable);
                // Each painted pixel extends the operable's affected area; applyChanges then takes
                // the whole batch at once.
                area.addPoint(px, py);
            }
        }

        pntOperable.applyChanges();
    }

    @Override
    protected final void applySquareAt(int i, int j) {
        PntOperable pntOperable = canvas.getActiveOperable();
        PrecalcedPnt paintable = canvas.precalcedPaint;
        double radiusX_ = radiusX;
        double radiusY_ = radiusY;
        double width_ = brushWidth;
        double height_ = brushHeight;
        int count = (int) Math.ceil(density * sizeFactor());
        PntOpAffArea area = pntOperable.getAffectedArea();
        boolean evenWidth = brushWidth % 2 == 0;
        boolean evenHeight = brushHeight % 2 == 0;
        int featherSize = getFeatherWidth();
        boolean feathered = isFeathered() && featherSize > 0;
        double featherSteps = featherSize + 1.0;
        BrshMask featherMask = null;
        if (feathered)
            featherMask = getBrushShape((int) Math.ceil(i - radiusX_), (int) Math.ceil(j - radiusY_));
        // Unlike the circle and the diamond, the square keeps every sample, so count pixels are
        // painted per batch, some possibly twice.
        for (int n = 0; n < count; n++) {
            double x = width_ * Math.random() - radiusX_;
            double y = height_ * Math.random() - radiusY_;
            x = i + x;
            y = j + y;

            int px = evenWidth ? (int) Math.floor(x) : (int) Math.round(x);
            int py = evenHeight ? (int) Math.floor(y) : (int) Math.round(y);
            if (feathered)
                pntOperable.paintPixelAlpha(px, py, paintable,
                        (float) ((1.0D + featherMask.distanceToEdge(px, py)) / featherSteps));
            else
                pntOperable.paintPixel(px, py, paintable);
            area.addPoint(px, py);
        }

        pntOperable.applyChanges();
    }

    @Override
    protected final void applyDiamondAt(int i, int j) {
        PntOperable pntOperable = canvas.getActiveOperable();
        PrecalcedPnt paintable = canvas.precalcedPaint;
        double radiusX_ = radiusX;
        double radiusY_ = radiusY;
        double width_ = brushWidth;
        double height_ = brushHeight;
        int count = (int) Math.ceil(density * sizeFactor());
        PntOpAffArea area = pntOperable.getAffectedArea();
        boolean evenWidth = brushWidth % 2 == 0;
        boolean evenHeight = brushHeight % 2 == 0;
        int featherSize = getFeatherWidth();
        boolean feathered = isFeathered() && featherSize > 0;
        double featherSteps = featherSize + 1.0;
        // Built even without feathering, because the containment test below needs the mask.
        BrshMask featherMask = getBrushShape((int) Math.ceil(i - radiusX_), (int) Math.ceil(j - radiusY_));
        for (int n = 0; n < count; n++) {
            double x = width_ * Math.random() - radiusX_;
            double y = height_ * Math.random() - radiusY_;
            int px = evenWidth ? (int) Math.floor(i + x) : (int) Math.round(i + x);
            int py = evenHeight ? (int) Math.floor(j + y) : (int) Math.round(j + y);
            // the mask decides which points lie inside the shape
            if (featherMask.contains(px, py)) {
                if (feathered)
                    pntOperable.paintPixelAlpha(px, py, paintable,
                            (float) ((1.0D + featherMask.distanceToEdge(px, py)) / featherSteps));
                else
                    pntOperable.paintPixel(px, py, paintable);
                area.addPoint(px, py);
            }
        }

        pntOperable.applyChanges();
    }

    private void sprayWholeArea() {
        PntOperable pntOperable = canvas.getActiveOperable();
        PrecalcedPnt paintable = canvas.precalcedPaint;
        int width = sprayWidth;
        int height = sprayHeight;
        // Scales with the whole image: at density 0.02, an 800 by 600 image takes 9600 dabs per
        // batch.
        int count = (int) Math.ceil(density * width * height);
        boolean first = true;
        for (int n = 0; n < count; n++) {
            pntOperable.paintPixel((int) (width * Math.random()), (int) (height * Math.random()), paintable);
            // the whole area is marked as changed once, after the first dab
            if (first) {
                pntOperable.commit();
                pntOperable.applyChanges();
                first = false;
            }
        }
    }

    private void readDensity() {
        // Indices match the combo icons from 1 to 20 percent; any other index leaves the previous
        // density in place.
        switch (densityBox.getSelectedIndex()) {
        case 0:
            density = 0.01F;
            break;

        case 1:
            density = 0.02F;
            break;

        case 2:
            density = 0.05F;
            break;

        case 3:
            density = 0.1F;
            break;

        case 4:
            density = 0.2F;
            break;
        }
    }
}
