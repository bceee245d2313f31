/*
 * A Swing panel that paints an image at its top-left corner and overlays red outlines of stored
 * SearchRectangles, each scaled by solldpi divided by dpi. Its preferred size follows the image.
 */
package com.so.pdfsigtest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

class ImagePanel extends JPanel {

    private Image image;

    private List<SearchRectangle> fdrawRec = new ArrayList<>();

    private float dpi =72.f;  //默认图片渲染分辨率
    public float solldpi =  72.f;
    public ImagePanel (Image image) {
        setImage(image);
    }

    public ImagePanel() {}

    //设置固定的分辨率
    public void setsolldpi(float dpi){
        solldpi = dpi;
    }
    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (image == null)
            return super.getPreferredSize();
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    /**
     * No repaint is triggered here or in cleanRectangles, so callers must call repaint()
     * afterwards.
     */
    public void addRectangle(SearchRectangle sr){
        fdrawRec.add(sr);
    }

    public void cleanRectangles(){ fdrawRec.clear(); }

    public int getRecSize(){return fdrawRec.size();};

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (image != null)
            g.drawImage(image, 0, 0, this);
        if (fdrawRec.size()>0){
            SearchRectangle re = new SearchRectangle();
            for (int i = 0;i<fdrawRec.size();i++){
                // rec.y is treated as the rectangle's bottom edge, so its top is y minus height.
                // With solldpi 144 and dpi 72, t is 2, and a rectangle with x=10, y=50, width 20
                // and height 10 draws at (20, 80) with size 40 by 20.
                float t = solldpi/dpi;
                re = fdrawRec.get(i);
                g.setColor(Color.RED);//定义矩形的颜色
                g.drawRect(
                        (int)(re.rec.x*t),
                        (int)((re.rec.y-re.rec.height)*t),
                        (int)(re.rec.width*t),
                        (int)(re.rec.height*t)); //定义一个矩形。
            }
        }
    }
}
