/*
 * Computes a hazard-rate curve λ(t) from a histogram file of event times, shown as text rows or as
 * a line chart in a Swing dialog. Both the Compute and Display buttons first run verifyInput. It
 * checks the population and the interval width dt, reads the file into one Point per dt-wide
 * bucket, and chains the survivor counts through the buckets. The two display methods then read
 * the panel's shared _population, _intervals and _points fields. main shows the panel in a modal
 * dialog and ends the JVM once it closes.
 */
package com.draririo.moca.utility;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Class which display a λ(t) functions parametered by some informations.
 */
public class PlotLambdaFromHistogram
{
  /**
   * One time bucket. _dead is filled by readPoints, and _survive is filled afterwards by the
   * survivor chain in verifyInput.
   */
  static class Point
  {
    int _survive = 0;
    int _dead = 0;
    /**
     * Stores the survivors at the start of this bucket and returns those left at its end, which
     * become the next bucket's input. For example, population 1000 and 10 deaths gives _survive
     * 1000 and returns 990.
     */
    int setSurvive(int value)
    {
      _survive = value;
      return _survive - _dead;
    }
    /**
     * Computed in double as dead / survivors / dt, so 10 deaths among 1000 with dt 0.5 gives 0.02.
     * Zero survivors gives Infinity or NaN rather than an exception.
     */
    double getLbdT(double dt)
    {
      double result = _dead;
      result /= _survive;
      result /= dt;
      return result;
    }
  }
  /**
   * Wraps a rendered image so it can be put on the system clipboard. Only the image flavor is
   * offered.
   */
  static class TransferableImage implements Transferable 
  {
    private Image _image;
    public TransferableImage(Image image)
    {
      _image = image;
    }
    @Override
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
      // Any other flavor is refused, as the Transferable contract requires.
      if (!isDataFlavorSupported(flavor))
        throw new UnsupportedFlavorException(flavor);
      return _image;
    }
    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
      return new DataFlavor[] {DataFlavor.imageFlavor} ;
    }
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
      return DataFlavor.imageFlavor.equals(flavor);
    }
  }

  static class PlotExprPanel extends JPanel
  {
    JDialog _owner;
    JTextField _fileCtrl;
    JTextField _populationCtrl;
    JTextField _intervalCtrl;
    JTextArea _resultCtrl;

    /**
     * Written by verifyInput on every button press and read straight afterwards by displayResult
     * or displayChart.
     */
    int _population;
    double _intervals;
    ArrayList<Point> _points;
    
    /**
     * Lays out four GridBag rows: file field, options, buttons and result area. Only the result
     * area has weight in both directions, so it takes the extra space when the dialog grows.
     */
    PlotExprPanel(JDialog owner)
    {
      super(new GridBagLayout());
      _owner = owner;
      
      // File
      _fileCtrl = new JTextField(30);
      _fileCtrl.setBorder(BorderFactory.createTitledBorder("Fichier Histogramme"));
      add(_fileCtrl,new GridBagConstraints(0,0,1,1,0.0,10.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
          new Insets(2,2,2,2),0,0));
      
      // Time
      _populationCtrl = new JTextField(5);
      _intervalCtrl = new JTextField(5);
      JPanel timePanel = new JPanel(new GridBagLayout());
      timePanel.add(new JLabel("Population"),new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,
          new Insets(2,2,2,2),0,0));
      timePanel.add(_populationCtrl,new GridBagConstraints(1,0,1,1,0.0,10.0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
          new Insets(2,2,2,2),0,0));
      timePanel.add(new JLabel("Interval (dt)"),new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,
          new Insets(2,2,2,2),0,0));
      timePanel.add(_intervalCtrl,new GridBagConstraints(3,0,1,1,0.0,10.0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
          new Insets(2,2,2,2),0,0));
      timePanel.setBorder(BorderFactory.createTitledBorder("Options"));
      add(timePanel,new GridBagConstraints(0,1,1,1,0.0,10.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,
          new Insets(2,2,2,2),0,0));
      
      // Action panel 
      JPanel computePanel = new JPanel(new GridLayout(1,2,5,5));
      JButton computeBut = new JButton("Compute");
      computeBut.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          displayResult();
        }
      });
      computePanel.add(computeBut);
      JButton displayBut = new JButton("Display");
      displayBut.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          displayChart();
        }
      });
      computePanel.add(displayBut);
      add(computePanel,new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,
          new Insets(2,2,2,2),0,0));
      
      // result
      _resultCtrl = new JTextArea(20,30);
      JScrollPane resultScroll = new JScrollPane(_resultCtrl);
      resultScroll.setBorder(BorderFactory.createTitledBorder("Result"));
      add(resultScroll,new GridBagConstraints(0,3,1,1,10.0,10.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,
          new Insets(2,2,2,2),0,0));
      
      // Defaults allow an immediate Compute; the file path must exist on the running machine.
      _populationCtrl.setText("1000000");
      _intervalCtrl.setText("1.0");
      _fileCtrl.setText("C:/Users/someuser/workspace/MocaRPc-Java/src/Moca/JUnit/V14/14.00/FFT1263/lm20/FFT1263-Ex4.lm20.M2.hst");
    }
 
    /**
     * Accepts only integers above zero. Zero, negatives and unparsable text show a message,
     * refocus the field and return Integer.MIN_VALUE as the failure marker.
     */
    private int verifyInteger(JTextComponent comp)
    {
      String txt = comp.getText();
      try
      {
        int result = Integer.parseInt(txt);
        if(result > 0)
          return result;
        JOptionPane.showMessageDialog(comp,"Is neg : "+txt);
        comp.requestFocus();
        return Integer.MIN_VALUE;
      }
      catch(NumberFormatException exc)
      {
        JOptionPane.showMessageDialog(comp,"Is not a positive integer number : "+txt);
        comp.requestFocus();
        return Integer.MIN_VALUE;
      }
    }
    /**
     * Same checks for a double, but with NaN as the failure marker, since every double above zero
     * is a valid result.
     */
    private double verifyDouble(JTextComponent comp)
    {
      String txt = comp.getText();
      try
      {
        double result = Double.parseDouble(txt);
        if(result <= 0)
        {
          JOptionPane.showMessageDialog(comp,"Is neg : "+txt);
          comp.requestFocus();
          return Double.NaN;
        }
        return result;
      }
      catch(NumberFormatException exc)
      {
        JOptionPane.showMessageDialog(comp,"Is not a positive double number : "+txt);
        comp.requestFocus();
        return Double.NaN;
      }
    }
 
    /**
     * Builds the buckets from the histogram file. Returns null only when the file cannot be opened
     * or read, and the reader is closed in every case.
     */
    private ArrayList<Point> readPoints(JTextComponent comp,double dt)
    {
      ArrayList<Point> result = new ArrayList<Point>();
      String filePath = comp.getText();
      BufferedReader reader = null;
      // Stays -1 if opening the file fails, so the error message then reports line -1.
      int lineNbr = -1;
      try
      {
        reader = new BufferedReader(new FileReader(filePath));
        String line = null;
        int iX = 0;
        lineNbr = 0;
        while( (line = reader.readLine()) != null )
        {
          lineNbr ++;
          // Blank lines and header lines starting with HISTO are skipped without counting as
          // events.
          if(line.trim().length() == 0)
            continue;
          if(line.startsWith("HISTO"))
            continue;
          try
          {
            double value = Double.parseDouble(line);
            double dX = value / dt;
            // The cast truncates, so with dt 1.0 the value 2.7 lands in bucket 2, covering [2,3).
            iX = (int) dX;
            // Grows the list with empty buckets up to the index. Gaps therefore keep zero deaths
            // and plot as λ 0.
            while(iX >= result.size())
            {
              result.add(new Point());
            }
            // substract to population value
            result.get(iX)._dead ++;
          }
          catch (NumberFormatException nfe)
          {
            // A bad line is reported and skipped, and reading goes on.
            System.err.println("Error during read histo line: "+line);
          }
        }
        
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
        JOptionPane.showMessageDialog(comp,"Error during read Histo: "+filePath+"\nAt line "+lineNbr);
        comp.requestFocus();
        return null;
      }
      finally
      {
        if(reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      return result;
    }
    /**
     * Returns false at the first failed step, and every step has already shown its own message.
     * After it succeeds, each bucket knows its survivors.
     */
    private boolean verifyInput()
    {
      // Verify population
      _population = verifyInteger(_populationCtrl);
      if(Integer.MIN_VALUE == _population)
        return false;
      // Verify interval
      _intervals = verifyDouble(_intervalCtrl);
      if(Double.isNaN(_intervals))
        return false;
      // Read file histogramme
      _points = readPoints(_fileCtrl,_intervals);
      if(_points == null)
        return false;
      int len = _points.size();
      int survive = _population;
      // Each bucket gets the survivors left by the previous one, starting from the whole
      // population.
      for(int i = 0; i < len ; i ++)
      {
        survive = _points.get(i).setSurvive(survive);
      }
      // Survivors run below zero when the file holds more events than the population. _population
      // - survive is then the total event count, e.g. 100 - (-20) = 120.
      if(survive < 0)
      {
        JOptionPane.showMessageDialog(_populationCtrl,"Population is lesser histogramme size:"+(_population-survive));
        _populationCtrl.requestFocus();
      }
      // The shortfall is only a warning: the computation still goes ahead with negative survivor
      // counts.
      return true;
    }
    /**
     * Writes one line per bucket as deaths;survivors;start time;λ.
     */
    private void displayResult()
    {
      if(verifyInput() == false) return;
      
      StringBuffer sb = new StringBuffer();
      int len = _points.size();
      double dt = _intervals;
      for(int i = 0; i < len ; i ++)
      {
        Point pt = _points.get(i);
        sb.append(pt._dead).append(";");
        sb.append(pt._survive).append(";");
        // Bucket start time, so bucket 3 with dt 0.5 prints 1.5.
        sb.append(i * dt).append(";");
        sb.append(pt.getLbdT(dt)).append("\n");
      }
      _resultCtrl.setText(sb.toString());
    }
    /**
     * Plots λ against bucket start time in a non-modal dialog, so several charts can stay open at
     * once. The series is keyed by the file path text.
     */
    private void displayChart()
    {
      if(verifyInput() == false) return;
      
      String title = "Lambda(t)";
      XYSeriesCollection dataSet = new XYSeriesCollection();
      XYSeries lbdSeries = new XYSeries(_fileCtrl.getText());

      int len = _points.size();
      double dt = _intervals;
      for(int i = 0; i < len ; i ++)
      {
        Point pt = _points.get(i);
        lbdSeries.add(i * dt, pt.getLbdT(dt));
      }
      dataSet.addSeries(lbdSeries);
      
      JFreeChart chart = createChart(title, dataSet);
      final JDialog dlgChart = new JDialog(_owner,title,false);
      dlgChart.getContentPane().add(new ChartPanel(chart));
      // Bound to ctrl shift alt F12 while the chart dialog has focus. The action paints the whole
      // dialog into an RGB image the size of the dialog.
      dlgChart.getRootPane().getActionMap().put("COPY_SCREEN", new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          int width = dlgChart.getWidth();
          int height = dlgChart.getHeight();
          BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
          Graphics2D g = image.createGraphics();
          dlgChart.paintAll(g);
          g.dispose();
          final TransferableImage t = new TransferableImage ( image );
          // The clipboard is set on a separate thread rather than on the event thread that runs
          // this action.
          new Thread("System Clipboard"){
            public void run()
            {
              Toolkit.getDefaultToolkit ().getSystemClipboard ().setContents (t, null);
            }
          }.start();
        }
      });
      dlgChart.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl shift alt F12"), "COPY_SCREEN");
      dlgChart.pack();
      dlgChart.setVisible(true);
      
    }
    /**
     * Builds a line chart with the legend hidden for each series.
     */
    private JFreeChart createChart(String title, XYDataset dataset)
    {
      JFreeChart chart = ChartFactory.createXYLineChart
          (title, "Time", "Value", dataset, PlotOrientation.VERTICAL, true, true, false);
      
      XYPlot plot = (XYPlot) chart.getPlot();
      XYLineAndShapeRenderer renderer  = (XYLineAndShapeRenderer) plot.getRenderer();
      int nbrSerie = dataset.getSeriesCount();
      for(int i = 0; i < nbrSerie; i ++)
      {
        renderer.setSeriesVisibleInLegend(i, false);
        // Stroke width grows by series index as 1, 3, 5…, so the single series here is drawn 1
        // pixel wide.
        renderer.setSeriesStroke(i, new BasicStroke(2  * i + 1));
      }
      return chart;
    }
  }
  /**
   * Being modal, setVisible blocks until the dialog closes. System.exit then ends the JVM, closing
   * any chart dialogs still open.
   */
  public static void main (String[] args)
  {
    final JDialog dlg = new JDialog();
    dlg.getContentPane().add(new PlotExprPanel(dlg));
    dlg.setTitle("Lambda(t)");
    dlg.pack();
    dlg.setModal(true);
    dlg.setVisible(true);
    System.exit(0);
  }
}
