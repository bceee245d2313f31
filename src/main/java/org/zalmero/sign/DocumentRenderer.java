/*
 * Gives page sizes and the page count, draws a chosen region of a page into a Graphics2D, and lets
 * listeners follow changes.
 */
package org.zalmero.sign;

import java.awt.Graphics2D;

/**
 * Renders the pages of a document.
 */
public interface DocumentRenderer {
    Dimension getPageSize(int pageIndex);

    int getTotalPageCount();

    void render(int pageIndex, Rectangle regionOfInterest, Graphics2D target);

    void addListener(DocumentRendererListener listener);

    void removeListener(DocumentRendererListener listener);
}
