/*
 * Scissors mode of a selection tool. It supplies its title, help text and toggle button, and hands
 * drag operations to the parent tool. When the ghost overlay changes, it turns that overlay into
 * the parent's selection, or clears the selection when no usable area results.
 */
package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

final class ScsSlTlSubTl extends SlTlSubTl
{

    ScsSlTlSubTl(HP host, ImCanv canvas, ScsTl tool)
    {
        super(host, canvas, tool);
    }

    @Override
    final String getTitle()
    {
        return "Scissors";
    }

    @Override
    final void appendHelp(StyledDocument document)
    {
        QG.appendRuns(document, (new Object[][] {
            {
                "\n\n              "
            }, {
                "Scissors", "regular_und"
            }, {
                " "
            }, {
                UIUtils.loadImageIcon("cut.gif")
            }, {
                " :  This allows an exact selection to be made using one of the "
            }, {
                "Cut shapes", "regular_und"
            }
        }));
    }

    @Override
    final JToggleButton createToggleButton()
    {
        JToggleButton button;
        (button = UIUtils.createToggleButton("scissors.gif", 5, 4, "Select area with scissors")).addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event)
            {
                // Makes this sub-tool the parent's active one, then finishes the parent's current
                // operation with every flag false.
                parentTool.setActiveSubTool(self);
                parentTool.finishOperation(false, false, false, false);
            }

        }
);
        return button;
    }

    @Override
    final void applyOperation(PaintOpInfo info)
    {
        parentTool.handleDrag(info);
    }

    @Override
    final void onOverlayChanged(GhostDashLnShapeGraphOvrl overlay)
    {
        BufferedImage image = canvas.getImage();
        ImGraphOvrl selection;
        // A null overlay, or one with zero width or height, counts as no selection, so the
        // selection UI is cleared instead of set.
        if((selection = ImGraphOvrl.create(parentTool.ghostOverlay, image, host.selectionAlpha(), canvas)) == null || selection.getBounds().width <= 0 || selection.getBounds().height <= 0)
        {
            parentTool.clearSelectionUi();
            canvas.repaint();
            return;
        } else
        {
            // Once the overlay becomes the selection, the ghost overlay is removed from the
            // tracked items and the parent moves to state 2.
            parentTool.selection.setOverlay(selection);
            parentTool.trackedItems.remove(parentTool.ghostOverlay);
            parentTool.setState((byte) 2);
            canvas.repaint();
            return;
        }
    }
}
