/*
 * Pairs an AWT rectangle with a page number that defaults to 0.
 */
package com.so.pdfsigtest;

import java.awt.Rectangle;

class SearchRectangle 
{   public Rectangle rec;
    public int page = 0;
    
    public SearchRectangle()
    {
    	rec = new Rectangle();
    }
}
