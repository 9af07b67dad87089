/*
 * Plots k-nearest-neighbour results as a scatter chart, with Euclidean distance on the x axis and
 * the target value on the y axis. setData clears all three series, relabels the y axis, sorts the
 * rows into neighbour and non-neighbour series by rank, and places the estimate at distance 0. A
 * double-click opens a modal window holding a larger copy built by getCopy. The copy gets fresh
 * Data objects with the same values and its own axes.
 */
package ch.wsl.fps.knn.gui;

import ch.wsl.fps.knn.model.DataRow;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class KnnXyChart extends StackPane {
    
    private final NumberAxis xAxis = new NumberAxis();
    private final NumberAxis yAxis = new NumberAxis();
    private final ScatterChart<Number, Number> chart = new ScatterChart(xAxis, yAxis);
    private final XYChart.Series<Number, Number> seriesNaechsteNachbarn = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> seriesNichtAusgewaehlt = new XYChart.Series<>();
    private final XYChart.Series<Number, Number> seriesSchaetzwert = new XYChart.Series<>();
    
    
    public KnnXyChart() {
        xAxis.setLabel("Euklidische Distanz");
        yAxis.setLabel("Y-Wert");
        
        seriesSchaetzwert.setName ("Schätzwert");
        seriesSchaetzwert.getData().add(new Data(0, 0));
        
        seriesNaechsteNachbarn.setName("k nächste Nachbarn");
        seriesNaechsteNachbarn.getData().add(new Data(0, 0));
        
        seriesNichtAusgewaehlt.setName("übrige Datensätze");
        seriesNichtAusgewaehlt.getData().add(new Data(0, 0));
        
        // The order in which the series are added here sets their order in the chart and its
        // legend.
        chart.getData().add(seriesSchaetzwert);
        chart.getData().add(seriesNaechsteNachbarn);
        chart.getData().add(seriesNichtAusgewaehlt);
        
        // Removes the (0,0) point that each series was given above, so a new chart shows no points
        // until setData runs.
        clearAll();
        
        
        chart.setMinWidth(270);
        chart.setMaxHeight(250);
        this.getChildren().add(chart);
        
        // Doppelklick öffnet das Diagramm vergrössert in einem eigenen Fenster
        this.setOnMouseClicked((MouseEvent event) -> {
            if(event.getClickCount() == 2){
                Stage stage = new Stage();
                stage.initOwner(this.getScene().getWindow());
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("WSL-kNN");
                stage.getIcons().add(MainWindowHelper.getWslLogo());
                
                stage.setScene( new Scene(getCopy()) );
                // Passes the owner scene's stylesheets on, so the copy uses the same CSS as the
                // embedded chart.
                stage.getScene().getStylesheets().addAll(this.getScene().getStylesheets());
                stage.setWidth(800);
                stage.setHeight(600);
                stage.showAndWait();
            }
        });
        
    } // constructor
    
    
    
    /**
     * Each row must hold a cell named targetTitle and a rank that has already been computed,
     * because loadData reads both.
     */
    public void setData(List<DataRow> allRows, String targetTitle, double schaetzwert, int k) {
        clearAll();
        yAxis.setLabel(targetTitle);
        loadData(allRows, targetTitle, k);
        setSchaetzwert(schaetzwert);
    }// end setData
    
    
    
    public void clearAll() {
        seriesNaechsteNachbarn.getData().clear();
        seriesNichtAusgewaehlt.getData().clear();
        seriesSchaetzwert.getData().clear();
    }
    
    
    
    private void loadData(List<DataRow> allRows, String targetTitle, int k) {
        // Goes through the list backwards, so the first rows in the list are added last within
        // each series.
        for (int i=allRows.size()-1; i>=0; i--) {
            DataRow dataRow = allRows.get(i);
            Data<Number, Number> data = new Data(dataRow.getDistance(), dataRow.getCell(targetTitle).getCalcValue());
            
            // The split uses rank against k. With k=3, ranks 1 to 3 go to the neighbour series and
            // rank 4 goes to the rest.
            if (dataRow.getRank()<=k)
                seriesNaechsteNachbarn.getData().add(data);
            else
                seriesNichtAusgewaehlt.getData().add(data);
        }
    } // end loadData
    
    
    
    private void setSchaetzwert(double schaetzwert) {
        Data<Number, Number> data = new Data(0, schaetzwert);
        // Gives the estimate its own 12x12 node, while the other points use the chart's default
        // symbol.
        StackPane stackPane = new StackPane();
        stackPane.setPrefWidth(12);
        stackPane.setPrefHeight(12);
        data.setNode(stackPane);
        // Clearing first keeps the estimate series at one point, even if this is called twice.
        seriesSchaetzwert.getData().clear();
        seriesSchaetzwert.getData().add(data);
    }// end setSchaetzwert
    
    
    
    private KnnXyChart getCopy() {
        KnnXyChart copy = new KnnXyChart();
        
        seriesNaechsteNachbarn.getData().forEach( data -> copy.seriesNaechsteNachbarn.getData().add(new Data<>(data.getXValue(), data.getYValue())) );
        seriesNichtAusgewaehlt.getData().forEach( data -> copy.seriesNichtAusgewaehlt.getData().add(new Data<>(data.getXValue(), data.getYValue())) );
        // The estimate series is empty until setData has run, so the copy may have no estimate.
        if (seriesSchaetzwert.getData().size()>0) {
            copy.setSchaetzwert(seriesSchaetzwert.getData().get(0).getYValue().doubleValue());
        }
        copy.xAxis.setLabel(xAxis.getLabel());
        copy.yAxis.setLabel(yAxis.getLabel());
        // Lifts the size limits the constructor set, so the copy can fill the 800x600 window.
        copy.chart.setMinWidth(Region.USE_COMPUTED_SIZE);
        copy.chart.setMaxHeight(Region.USE_COMPUTED_SIZE);
        
        
        // Sets every symbol in the copy to 10x10, including the estimate's 12x12 node.
        int SIZE = 10;
        copy.chart.getData().stream()
                .flatMap( series -> series.getData().stream())
                .forEach( data -> {
                    StackPane stackPane = (StackPane)data.getNode();
                    stackPane.setPrefHeight(SIZE);
                    stackPane.setPrefWidth(SIZE);
        });
        
        // Neighbours are raised above the other points first, then the estimate is raised above
        // both, so the estimate is drawn on top.
        copy.seriesNaechsteNachbarn.getData().forEach(data -> {
            data.getNode().toFront();
        });
        
        copy.seriesSchaetzwert.getData().forEach(data -> {
            data.getNode().toFront();
        });
        
        return copy;
    }// end getCopy
    
} // end class KnnXyChart
