/*
 * Lets the user draw a signature with the mouse and exports it. Strokes go into an off-screen 800
 * by 400 image that paintComponent creates on first paint and then copies to the screen. The mouse
 * listeners draw into that image through the shared graphics2D field and request a repaint. The
 * export methods copy the same image into a new RGB image, which is written as JPEG, returned as
 * is, or scaled into an icon, and the clear button paints the image white again.
 */
package at.grid.themis.application;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class SignaturePanel extends JPanel {

    /**
     * Off-screen drawing surface and its pen; both stay null until the first paintComponent, which
     * is why the mouse handlers check graphics2D before drawing.
     */
    Image image;
    Graphics2D graphics2D;
    /**
     * oldX and oldY hold the last pen position, which is the start of the next dragged segment.
     */
    int currentX, currentY, oldX, oldY;
    int defaultWidth = 400;
    /**
     * Tracks which of the two preferred widths the second button last set.
     */
    boolean large = false;

    public SignaturePanel() {
        initComponents();

        setPreferredSize(new Dimension(defaultWidth, 170));
        // The ink lives in the panel's own image, which paintComponent copies to the screen in one
        // drawImage call.
        setDoubleBuffered(false);

        jButton2.setVisible(false);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The press point is stored even on double clicks, so a following drag starts its
                // line here.
                oldX = e.getX();
                oldY = e.getY();
                int clickCount = e.getClickCount();
                // Only a single press leaves a dot, a 4 by 4 filled circle centred on the point; a
                // press at (50, 20) fills the box starting at (48, 18).
                if (clickCount == 1) {
                    if (graphics2D != null) {
                        graphics2D.fillOval(oldX - 2, oldY - 2, 4, 4);
                    }
                    repaint();
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseDragged(MouseEvent e) {
                currentX = e.getX();
                currentY = e.getY();
                if (graphics2D != null) {
                    // Each drag event adds one 3 pixel wide segment from the previous point, then
                    // the current point becomes the start of the next one.
                    graphics2D.drawLine(oldX, oldY, currentX, currentY);
                }
                repaint();
                oldX = currentX;
                oldY = currentY;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseClicked(MouseEvent e) {
                currentX = e.getX();
                currentY = e.getY();
                if (graphics2D != null) {
                    graphics2D.drawOval(currentX - 2, currentY - 2, 4, 4);
                }
                repaint();
            }
        });

    }

    public void writeToFile(File file) throws IOException {
        // The file has the panel's size, not the image's: a 400 by 170 panel gives a 400 by 170
        // JPEG cut from the top left of the 800 by 400 image, and any area beyond the image stays
        // black. TYPE_INT_RGB has no alpha channel, matching JPEG.
        int width = getWidth();
        int height = getHeight();
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        ImageIO.write(bufferedImage, "jpg", file);
    }

    public BufferedImage getImageAsBufferedImage() {
        BufferedImage bufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return bufferedImage;
    }

    /**
     * The smaller of the two ratios keeps the aspect ratio: for a 400 by 170 panel and a 200 by
     * 100 icon, scale1 is 0.5 and scale2 is about 0.59, so 0.5 is used. The whole 800 by 400 image
     * is scaled from its top left, and whatever falls outside the icon is clipped.
     */
    public Icon getImageAsIcon(int width, int height) {
        double scale1 = (double) width / (double) getWidth();
        double scale2 = (double) height / (double) getHeight();
        double scale = Math.min(scale1, scale2);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        graphics.drawImage(image, transform, null);
        graphics.dispose();
        return new ImageIcon(bufferedImage);
    }

    @Override
    public void paintComponent(Graphics g) {
        // createImage needs a displayable component, so the image is built here on first paint
        // rather than in the constructor; the pen is set to blue, 3 pixels wide and antialiased
        // before clear fills the background.
        if (image == null) {
            image = createImage(800, 400);
            graphics2D = (Graphics2D) image.getGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setPaint(Color.blue);
            graphics2D.setStroke(new BasicStroke(3));
            clear();
        }

        g.drawImage(image, 0, 0, null);
    }

    /**
     * Relies on graphics2D, so it can run only after the first paint. It paints the full 800 by
     * 400 image white, then restores blue so later strokes keep their colour.
     */
    public void clear() {
        graphics2D.setPaint(Color.white);
        graphics2D.fillRect(0, 0, 800, 400);
        graphics2D.setPaint(Color.blue);
        repaint();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        jButton1.setFont(THEMIS.fontButton);
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/clearEntries24.gif"))); // NOI18N
        jButton1.setText(org.openide.util.NbBundle.getMessage(SignaturePanel.class, "SignaturePanel.jButton1.text")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setFont(THEMIS.fontButton);
        jButton2.setText("+");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jButton2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 188, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jButton1)
                .addComponent(jButton2))
                .addContainerGap(236, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        clear();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Toggles the preferred width between defaultWidth and twice that, keeping the height of
        // 170; the label reads + while small and - while large.
        if (large)
        {
            setPreferredSize(new Dimension(defaultWidth, 170));
            large = false;
            jButton2.setText("+");
        }
        else
        {
            setPreferredSize(new Dimension(defaultWidth*2, 170));
            large = true;
            jButton2.setText("-");
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Opens the panel alone in an 800 by 400 dialog for manual testing.
     */
    public static void main(String[] args) {
        JDialog dlg = new JDialog();
        dlg.setTitle("Test paint");
        dlg.setContentPane(new SignaturePanel());
        dlg.setSize(800, 400);
        dlg.setVisible(true);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    // End of variables declaration//GEN-END:variables
}
