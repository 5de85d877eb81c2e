package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JToggleButton;
import javax.swing.text.StyledDocument;

final class ScsSlTlSubTl extends SlTlSubTl
{

    ScsSlTlSubTl(HP hp, ImCanv imcanv, ScsTl tool)
    {
        super(hp, imcanv, tool);
    }

    @Override
    final String getTitle()
    {
        return "Scissors";
    }

    @Override
    final void appendHelp(StyledDocument styleddocument)
    {
        QG.appendRuns(styleddocument, (new Object[][] {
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
        JToggleButton jtogglebutton;
        (jtogglebutton = UIUtils.createToggleButton("scissors.gif", 5, 4, "Select area with scissors")).addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                // The subtool is made active before finishOperation is called on the parent.
                parentTool.setActiveSubTool(self);
                parentTool.finishOperation(false, false, false, false);
            }

        }
);
        return jtogglebutton;
    }

    @Override
    final void applyOperation(PaintOpInfo paintopinfo)
    {
        // Drags are handled by the parent scissors tool.
        parentTool.handleDrag(paintopinfo);
    }

    @Override
    final void onOverlayChanged(GhostDashLnShapeGraphOvrl ghostdashlnshapegraphovrl)
    {
        BufferedImage bufferedimage = canvas.getImage();
        ImGraphOvrl imgraphovrl;
        // A missing or zero-area overlay clears the selection UI and the canvas selection instead
        // of adding an empty overlay.
        if((imgraphovrl = ImGraphOvrl.create(parentTool.ghostOverlay, bufferedimage, host.selectionAlpha(), canvas)) == null || imgraphovrl.getBounds().width <= 0 || imgraphovrl.getBounds().height <= 0)
        {
            parentTool.clearSelectionUi();
            canvas.repaint();
            return;
        } else
        {
            // The new overlay replaces the ghost: it is added to the canvas, the ghost is dropped
            // from the tool's overlays, and the tool moves to state 2.
            parentTool.selection.setOverlay(imgraphovrl);
            parentTool.trackedItems.remove(parentTool.ghostOverlay);
            parentTool.setState((byte) 2);
            canvas.repaint();
            return;
        }
    }
}
