/*
 * Callbacks for renderer changes. The page-count event carries no data, so the renderer must be
 * asked again; the contents event names the single page that changed.
 */
package org.zalmero.sign;

/**
 * Told when the rendered document changes.
 */
public interface DocumentRendererListener {

    class TotalPageCountChangedEvent {
    }

    class PageContentsChangedEvent {
        private final int pageIndex;

        public PageContentsChangedEvent(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    void totalPageCountChanged(TotalPageCountChangedEvent e);

    void pageContentsChanged(PageContentsChangedEvent e);
}
