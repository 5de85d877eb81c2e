package djbo.hlpt;

/** The window a tool may return from createPopup. HP calls initDialog on it. */
interface HPopupWin {

    /** Builds and shows the window; returns at once if it is already built. */
    void initDialog();
}
