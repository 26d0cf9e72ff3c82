package units;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import utils.Lists;
import utils.Padder;

/**
 * Numbers the schematic's connection points into nodes, then either writes a SPICE net list or
 * solves a time simulation with device currents and node voltages as unknowns, trying
 * piecewise-linear modes for diodes and transistors.
 */
public class Analyzer
{
  
  /**
   * The only values analysis accepts; any other throws before any work is done.
   */
  public static final int ANALYSIS_NET_LIST          = 0;
  public static final int ANALYSIS_TRANSIENT         = 1;
  
  private Schematic   schematic               = null;
  private String      netList                 = null;
  private List<String> allTitles              = new ArrayList<String>(0);
  private String[]    titles                  = null;
  /**
   * Rows are appended during a transient run; each run starts a new table.
   */
  private double[][]  results                 = null;
  private int         VVariables              = 0;           // Number of node voltage variables.
  private int         IVariables              = 0;           // Number of source and branch current variables.
  private int         pieceWiseInterations    = 0;           // Total number of piecewise linear solutions.
  private double      startingTime            = 0.000000d;
  private double      endingTime              = 0.000000d;
  private double      maximumTimeStep         = 0.000000d;
  private double[][] matrix                  = null;
  private double[]    constants               = null;
  /**
   * Padding source for right-aligned output; no field wider than this string can be padded.
   */
  private String      spaces                  = "                                                 ";
  
  
  public Analyzer( Schematic schematic )
  {
    this.schematic = schematic;
  } // Analyzer method
  
  
  /**
   * Fills netList, or results and titles, depending on the analysis type. Exceptions report
   * invalid settings, invalid devices or probes, and circuits with no solution.
   */
  public void analysis( int analysis ) throws Exception
  {
    List<Point>    listPoints    = new ArrayList<Point>(0);
    int[]         nodes         = null;
    int[]         probeLinks    = null;
    
    // Used in searches
    PointComparator comparator = new PointComparator();
    Device   piece      = null;
    
    if( (analysis != ANALYSIS_NET_LIST)  &&  (analysis != ANALYSIS_TRANSIENT) ){
      // Must be written to do this.
      throw( new Exception( "Analysis type unknown." ) );
    }
    
    
    // These methods will through exceptions if appropriate.
    listPoints = getUniquePoits();
    nodes      = getNodeTable( listPoints );
    // Must run before VVariables, the probe links and the matrix size, since they read the
    // IVariables it sets.
    getSimulationSettings();
    
    // Check simulation settings for validity.
    if( startingTime < 0.0d )
      throw( new Exception( "Settings for simulation invalid: Start time may not be negative." ) );
    if( endingTime < 0.0d )
      throw( new Exception( "Settings for simulation invalid: End time may not be negative." ) );
    if( startingTime > endingTime )
      throw( new Exception( "Settings for simulation invalid: Start time may not be exceed end time." ) );    
    // Without a settings device all three values stay 0. The step is then forced to 1, so the net
    // list and the time loops still get a positive step, and a transient run reports only time 0.
    if( (startingTime == endingTime)  &&  (startingTime == 0.0d) )
      maximumTimeStep = 1.0;
    else
    { 
      if( maximumTimeStep <= 0.0 )
        throw( new Exception( "Settings for simulation invalid: Maximum time step may not be less or eqaul to zero for time simulations." ) );
      
      // Example: 0 to 1 s with a step of 1e-4 gives exactly 10000 intervals and is rejected. Net
      // lists are not limited.
      if( (analysis == ANALYSIS_TRANSIENT)  &&  ((endingTime - startingTime) / maximumTimeStep >= 10000.0) )
        throw( new Exception( "Settings for simulation invalid: Number of time intervals may not be greater or equal to 10'000." ) );
    }
    
    // Used in this method.
    VVariables = highest( nodes );
    // Zero means there are no points or every point is ground.
    if( VVariables == 0 )
      throw( new Exception( "Diagram does not contain any Devices." ) );
    simulationSetupTitles();
    
    // Probe links index both the solution vector and allTitles, which share one layout; null means
    // no probes, so every variable is reported.
    probeLinks = this.simulationGetProbeLinks( listPoints, nodes );
    if( probeLinks == null  ){
      // By default do all.
      probeLinks = new int[ allTitles.size() ];
      for( int i = 0; i < probeLinks.length; i++ )
        probeLinks[i] = i;
    }
    
    
    if( analysis == ANALYSIS_NET_LIST ){
      netList = "% ElectroMimic Generated S.P.I.C.E. NetList\n";
      // Numbers restart at 1 each time the type differs from the previous device, so names are
      // unique only when devices of one type are contiguous in the schematic. Node numbers come
      // from getNodeTable, so ground is written as 0. D, J and M lines are left out but still
      // advance the numbering.
      int   DeviceNumber = 1;
      char Dtype      = ' ';
      for( int i = 0; i < schematic.size(); i++ ){
        piece = schematic.getDevice( i );
        if( Dtype != piece.getType() ){
          Dtype      = piece.getType();
          DeviceNumber = 1;
        } else DeviceNumber++;
        
        if( "R".indexOf( Dtype ) != -1 ){
          // nodeX  nodeY  Value
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2];
          netList += " " + piece.getParameter( "Value" ) + "\n";
          
        } else if( "C".indexOf( Dtype ) != -1 ){         
          // X  Y  Value IC=Initial Voltage
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2];
          netList += " " + piece.getParameter( "Value" ) +
                                 " IC=" + piece.getParameter( "Initial Voltage" ) + "\n";
          
        } else if( "L".indexOf( Dtype ) != -1 ){
          // X  Y  Value IC=Initial Current
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2];
          netList += " " + piece.getParameter( "Value" ) +
                                 " IC=" + piece.getParameter( "Initial Current" ) + "\n";
          
        } else if( "D".indexOf( Dtype ) != -1  ||  "J".indexOf( Dtype ) != -1  ||  "M".indexOf( Dtype ) != -1 ){
          // Not handling these devices yet.
          
        } else if( "Q".indexOf( Dtype ) != -1 ){
          // Collector  Base   Emitter
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          int index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2] +
                                 " " + nodes[index3];
          // Each transistor gets its own model named after Model plus its number. For example,
          // Model "NPN" and number 2 give "Q2 <c> <b> <e> NPN2" and ".MODEL NPN2 NPN(BF=...)".
          netList += " " + piece.getParameter( "Model" ) + DeviceNumber + "\n";
          netList += ".MODEL " + piece.getParameter( "Model" ) + DeviceNumber +
                                 " " + piece.getParameter( "Model" );
          netList += "(BF=" + piece.getParameter( "Forward Beta" ) + ")\n";
          
        } else if( "VI".indexOf( Dtype ) != -1 ){
          // MinusNode  PlusNode  SIN(DC Value AC Value Frequency 0 0 Phase)
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2];
          netList += " SIN(" + piece.getParameter( "DC Value" ) +
                                 " " + piece.getParameter( "AC Value" ) +
                                 " " + piece.getParameter( "Frequency" ) +
                                 " " + 0 +
                                 " " + 0 +
                                 " " + piece.getParameter( "Phase" ) + 
                                 ")\n";
          
        } else if( "EG".indexOf( Dtype ) != -1 ){
          // MinusNode  PlusNode  ControlNodePlus  ControlNodeMinus  Gain
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          int index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
          int index4 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2];
          netList += " " + nodes[index3] +
                                 " " + nodes[index4];
          netList += " " + piece.getParameter( "Gain" ) + "\n";
          
        } else if( "HF".indexOf( Dtype ) != -1 ){
          int index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          int index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
          int index4 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
          // A zero-volt source VF<n> or VH<n> is placed across control pins 2 and 3 so that the
          // controlled-source line can name it as the current it follows.
          netList += "V" + Dtype + DeviceNumber +
                                 " " + nodes[index3] +
                                 " " + nodes[index4] +
                                 " DC 0\n";
          netList += "" + Dtype + DeviceNumber +
                                 " " + nodes[index1] +
                                 " " + nodes[index2] +
                                 " V" + Dtype + DeviceNumber +
                                 " " + piece.getParameter( "Gain" ) + "\n";
        }
      }
      
      
      //  .TRAN Maximum_Time_Step Ending_Time Starting_Time UIC
      try{
        // .TRAN takes step, stop and start time in that order. UIC makes the IC= values on
        // capacitors and inductors the starting state.
        netList += ".TRAN " + maximumTimeStep + " " + endingTime + " " + startingTime + " UIC\n";
        netList += ".PRINT TRAN";
        for( int i = 0; i < probeLinks.length; i++ ) 
          netList += " " + allTitles.get( probeLinks[i] );
        netList += "\n";
        netList += ".END\n";
      }catch( Exception exception ){
        // A failure while appending the trailer, such as a probe index outside allTitles, is only
        // printed, and netList is left without its closing lines.
        exception.printStackTrace();  
      }
      return;     
    } // if Type == netlist.
    
    
    if( analysis == ANALYSIS_TRANSIENT ){
      // One row and column per current variable plus one per non-ground node.
      matrix = new double[ IVariables + VVariables ][ IVariables + VVariables ];
      constants = new double[ IVariables + VVariables ];
      double[] timeResult = null;
      double   t = 0.0;
      double   dt = 0.0;
      results = null;
      
      simulationSetupMatrice( matrix, constants, listPoints, nodes );
      simulationExtractTitles( probeLinks );
      
      t  = 0.0;
      dt = maximumTimeStep;
      
      // Without piecewise devices the matrix stays fixed, and only the constants change between
      // steps.
      if( this.pieceWiseInterations == 1 ){
        // No piecewise solution to try.
        timeResult = Matrix.solve( matrix, constants );
        // Steps from 0 to startingTime without recording, because capacitor and inductor states
        // must be carried forward. The last step is shortened to land exactly on startingTime.
        // Example: start 0.25, step 0.1 gives 0.1, 0.2, then dt = 0.05 to reach 0.25.
        int itter = 0;
        while( maximumTimeStep * itter < startingTime ){
          itter++;
          if( maximumTimeStep * itter > startingTime ){
            dt = startingTime - t;
            t  = startingTime;
          } else t  = maximumTimeStep * itter;
          simulationUpdateEnergy( constants, listPoints, nodes, timeResult, t, dt );
          timeResult = Matrix.solve( matrix, constants );
          if( timeResult == null )
            throw( new Exception( "Matrix does not have a solution." ) );
        }
        
        // A null from Matrix.solve is treated as no solution; extracting from it throws, and this
        // catch turns that into the message.
        try{
          results = arraysAddRow( results, addTimeColumn( simulationExtractValues( timeResult, probeLinks ), t ) );
        }catch( Exception exception ){
          throw( new Exception( "Matrix does not have a solution." ) );
        }
        
        // Times are computed as startingTime + step × count, not as a running sum, so rounding
        // does not accumulate; the final step is clamped to endingTime with dt shortened. Example:
        // start 0.25, end 0.5, step 0.1 records 0.25, 0.35, 0.45, 0.5. The do-while always takes
        // one step, so equal start and end times give a second row at the same time.
        itter = 0;
        dt    = maximumTimeStep;
        do {
          itter++;
          if( startingTime + maximumTimeStep * itter > endingTime ){
            dt = endingTime - t;
            t  = endingTime;
          } else t  = startingTime + maximumTimeStep * itter;
          simulationUpdateEnergy( constants, listPoints, nodes, timeResult, t, dt );
          try{
            timeResult = Matrix.solve( matrix, constants );
            results = arraysAddRow( results, addTimeColumn( simulationExtractValues( timeResult, probeLinks ), t ) );
          }catch( Exception exception ){
            // Should never happen, knowing that preceding one does not.
            throw( new Exception( "Matrix does not have a solution." ) );
          }
        }while( t < endingTime );
        
        return;
        
      } else {
        // On this path the run starts from t = 0 and records from startingTime, where the step
        // that reaches it lands.
        timeResult = null;
        int i = 0;
	
        // Do pre-simulation piecewise solution.
        while( (i < pieceWiseInterations)  &&  (timeResult == null) ){
          simulationUpdatePieceWise( matrix, constants, listPoints, nodes, i );
          timeResult = Matrix.solve( matrix, constants );
          if( timeResult != null ){
            if( simulationCheckModes( timeResult, listPoints, nodes, i ) != 0 )
              timeResult = null;
          }
          i++;
        }
        
        if( timeResult == null ){
          // Had issue above.  Display matrix and fail.
          String name = "";
          // Titles are right-aligned in 10 columns; a title longer than 10 makes substring throw
          // before the matrix is shown.
          int width = 10;
          for( int n = 0; n < allTitles.size(); n++ ){
            name = allTitles.get( n );
            name = spaces.substring( 0, width - name.length() ) + name;
            System.out.print( name );
          }
          System.out.println();
          Matrix.display( matrix, constants, width );
          throw( new Exception( "Simulation could not start due to an insolvable instance." ) );
        }
        
        
        if( timeResult != null ){                 // We have a matrix to solve.
          try{
            if( t >= startingTime )
              results = arraysAddRow( results, addTimeColumn( simulationExtractValues( timeResult, probeLinks ), t ) );
          }catch( Exception exception ){
            throw( new Exception( "Error occured attempting to add simulation time results." ) );
          }
          
          // The search restarts from combination 0 at every step, so a device may change mode
          // between steps. t is rounded to float after each step, so long runs drift slightly from
          // exact multiples of dt.
          while( t < endingTime ){
            dt = maximumTimeStep;
            if( t + dt > endingTime ){
              dt = endingTime - t;
              t  = endingTime;
            }else if( t < startingTime  &&  t + dt > startingTime ){
              dt = startingTime - t;
              t  = startingTime;
            }else t  = (float)( t + dt );
            simulationUpdateEnergy( constants, listPoints, nodes, timeResult, t, dt );        
            
            timeResult = null;
            i = 0;
            // Find a piecewise solution for this time step.
            while( (i < pieceWiseInterations)  &&  (timeResult == null) ){
              simulationUpdatePieceWise( matrix, constants, listPoints, nodes, i );
              timeResult = Matrix.solve( matrix, constants );
              if( timeResult != null ){
                if( simulationCheckModes( timeResult, listPoints, nodes, i ) != 0 )
                  timeResult = null;
              }
              i++;
            }
            if( timeResult == null ) 
              throw( new Exception( "The simulation could not complete due to an insolvable instance at time: " + t + "." ) );
            
            try{
              if( t >= startingTime )
                results = arraysAddRow( results, addTimeColumn( simulationExtractValues( timeResult, probeLinks ), t ) );
            }catch( Exception exception ){
              // Should never happen, knowing that preceding one does not.
              throw( new Exception( "The simulation could not complete due to an insolvable instance at time: " + t + "." ) );
            }
          }
          return;
          
        } else throw( new Exception( "The simulation could not complete due to an insolvable instance at time: " + t + "." ) );
      }
      
    } // if Type == transient.
    
  } // analysis method
  
  
  
  /**
   * matrix and constants are allocated only by a transient run and are null before it. The header
   * lists allTitles, one per matrix column, with no header over the final constants column.
   */
  public String getMatrix( int width )
  {
    String text = "";
    
    for( int i = 0; i < allTitles.size(); i++ )
      text += Padder.right( "" + allTitles.get( i ), width );
    text += "\n";
    
    for( int i = 0; i < matrix.length; i++ ){
      for( int j = 0; j < matrix[i].length; j++ )
        text += Padder.right( "" + (float)matrix[i][j], width );
      text += Padder.right( "" + (float)constants[i], width ) + "\n";
    }
    
    return( text );
  } // getMatrix method
  
  
  public String getNetList()
  {
    return( netList );
  } // getNetList method
  
  
  /**
   * Returns the stored array itself; each row is time followed by the probed values, in the order
   * of getTitles.
   */
  public double[][] getResults()
  {
    return( results );
  } // getResults method
  
  
  /**
   * Right-aligns every title and value in width columns using spaces. width must be at least the
   * longest title or number text and at most the length of spaces, or substring throws.
   * Float.toString can give 13 characters, e.g. -1.2345678E-5. Returns null before any transient
   * run.
   */
  public String getResults( int width )
  {
    if( results == null )
      return( null );
    
    int i, j;
    StringBuffer sb = new StringBuffer();
    
    for( i = 0; i < titles.length; i++ ){
      sb.append( spaces.substring( 0, width - titles[i].length() ) );
      sb.append( titles[i] );
    }
    sb.append( "\n" );
    
    for( i = 0; i < results.length; i++ ){
      for( j = 0; j < results[i].length; j++ ){
        String str = Float.toString( (float)results[i][j] );
        sb.append( spaces.substring( 0, width - str.length() ) + str );
      }
      sb.append( "\n" );
    }
    
    return( sb.toString() );
  } // getResults method
  
  public String[] getTitles()
  {
    return( titles );
  } // getTitles method
  
 
  
  /**
   * Time goes in column 0, matching the "Time" title that simulationExtractTitles puts first.
   */
  private double[] addTimeColumn( double[] array, double time )
  {
    int i;
    double[] row = new double[ array.length + 1 ];
    
    row[0] = time;
    for( i = 0; i < array.length; i++ )
      row[i+1] = array[i];
    
    return( row );
  } // addTimeColumn
  
  
  /**
   * Builds a new outer array one longer and reuses the existing row arrays; null counts as empty.
   * Each append copies all row references, so n rows cost O(n²) copies in total.
   */
  private double[][] arraysAddRow( double[][] matrix, double[] row )
  {
    int i;
    int size;
    if( matrix != null )
      size = matrix.length;     // Matrix object.
    else size = 0;              // Not yet instantiated.
    double[][] array = new double[ size + 1 ][];
    
    for( i = 0; i < size; i++ )
      array[i] = matrix[i];
    array[size] = row;
    
    return( array );
  } // arraysAddRow method
  
  
  private int countOccurances( int[] array, int number )
  {
    int i;
    int occured = 0;
    
    for( i = 0; i < array.length; i++ ){
      if( array[i] == number )
        occured++;
    }
    return( occured );
  } // countOccurances method 
  
  
  private int[] getNodeTable( List<Point> listPoints )
    // Traverses the given ArrayList storing the result in an int array of the same size.  Each element of the
    // returned array contains the node number given to the corresponding point in the ArrayList.
  {
    int         index    = 0;
    boolean     change   = false;
    int         i        = 0;
    
    // Used in searches
    Device   piece      = null;
    Comparator<Point> comparator = new PointComparator();
    
    
    int[] nodes = new int[ listPoints.size() ];
    // Each point is given a unique number initially.
    for( i = 0; i < nodes.length; i++ )
      nodes[i] = i + 1;
    
    // Apply ground nodes to be zero.
    for( i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      // A ground point is always in the list, since getUniquePoits adds it with the same
      // comparator.
      if( piece.getType() == '.' ){
        index = Lists.search( listPoints, piece.getPosition( 0 ), Lists.ASCENDING, comparator );
        nodes[index] = 0;
      }
    }
    
    
    // Each pass gives both ends of every wire the smaller of their two numbers and repeats until
    // nothing changes. A chain of wires of any length or order therefore settles on the lowest
    // number in its connected group, and a group touching a ground ends as 0.
    do {
      // Apply wires to have the same node number.
      change = false;
      for( i = 0; i < schematic.size(); i++ ){
        piece = schematic.getDevice( i );
        // If is a wire, may relink node numbers accordingly, for future ground check.
        if( piece.getType() == '_' ){
          int index1 = Lists.search( listPoints, piece.getPosition( 0 ), Lists.ASCENDING, comparator );
          int index2 = Lists.search( listPoints, piece.getPosition( (piece.getPositionCount() - 1) ), Lists.ASCENDING, comparator );
          if( nodes[index1] > nodes[index2] ){
            nodes[index1] = nodes[index2];
            change = true;
          }else if( nodes[index2] > nodes[index1] ){
            nodes[index2] = nodes[index1];
            change = true;
          }
        }
      }
    }while( change );
    
    // Closes the gaps left by merging: for every number no point uses, all larger numbers drop by
    // one. Example: {0, 2, 2, 4} becomes {0, 2, 2, 3} at 3, then {0, 1, 1, 2} at 1. Going downward
    // means only numbers already checked get shifted. Afterwards the numbers run contiguously from
    // 1 to highest(nodes), which is what VVariables relies on.
    for( int node = nodes.length - 1; node >= 1; node-- ){
      if( countOccurances( nodes, node ) == 0 ){
        for( int n = 0; n < nodes.length; n++ ){
          if( nodes[n] > node ) nodes[n]--;
        }
      }
    }
    
    return( nodes );
  } // getNodeTable method
  
  
  /**
   * Resets and recounts on every call. IVariables must equal the current variables the other
   * methods step over: one each for R, L, C, V, I, E, G and D, three for J, M and Q, two for F and
   * H. pieceWiseInterations becomes 2^(diodes) × 3^(J, M and Q count), the number of mode
   * combinations tried per solve. Ten transistors already give 59049, and past 3^19 the int
   * product overflows.
   */
  private void getSimulationSettings() throws Exception
  { 
    IVariables = 0;
    pieceWiseInterations = 1;
    startingTime = 0.000000;
    endingTime   = 0.000000;
    maximumTimeStep = 0.000000;
    Device piece = null;
    char Dtype = '0';
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      
      if( "RLCVIEG".indexOf( Dtype ) != -1 ){
        IVariables++;
      }else 
      if( "D".indexOf( Dtype ) != -1 ){
        IVariables++;
        pieceWiseInterations *= 2;
      }else 
      if( "JMQ".indexOf( Dtype ) != -1 ){
        IVariables += 3;
        pieceWiseInterations *= 3;
      }else 
      if( "FH".indexOf( Dtype ) != -1 ){
        IVariables += 2;
      }else 
      if( Dtype == '_' || Dtype == '.' ){
        // OK, wires and grounds are resolved elsewhere.
      }else 
      if( Dtype == '^' ){
        // OK, processed elsewhere.
      }else 
      if( Dtype == '!' ){         // Simulation Settings exception.
        // With several settings devices the last one wins. A missing or non-numeric value becomes
        // the generic settings message, and the original cause is dropped.
        try{
          startingTime    = Double.valueOf( piece.getParameter( "Start Time" ) ).doubleValue();
          endingTime      = Double.valueOf( piece.getParameter( "End Time" ) ).doubleValue();
          maximumTimeStep = Double.valueOf( piece.getParameter( "Maximum Time Step" ) ).doubleValue(); 
        }catch( Exception exception ){
          throw( new Exception( "Settings for simulation incomplete or invalid." ) );
        }
      }else
        throw( new Exception( "Invalid Device: " + piece.toReducedString() ) );
    }
    return;
   } // getSimulationSettings method
  
  
  /**
   * Collects each distinct terminal point; a point's position in this list seeds its initial node
   * number. Wires contribute only their two end positions, so bends between them connect nothing.
   * Probes add no points.
   */
  private List<Point> getUniquePoits() throws Exception
  {
    Device  piece      = null;
    List<Point> listPoints = new ArrayList<Point>( 0 );
    char     Dtype;
    PointComparator comparator = new PointComparator();
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      if( "RLCDVI".indexOf( Dtype ) != -1 ){
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );      
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );      
        
      } else if( Dtype == 'Q' ){
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
      
      } else if( "EFGH".indexOf( Dtype ) != -1 ){ 
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        Lists.addUnique( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
        
      } else if( Dtype == '_' ){
        Lists.addUnique( listPoints, piece.getPosition( 0 ), Lists.ASCENDING, comparator );
        Lists.addUnique( listPoints, piece.getPosition( piece.getPositionCount() - 1 ), Lists.ASCENDING, comparator );
        
      } else if( Dtype == '.' )
        Lists.addUnique( listPoints, piece.getPosition( 0 ), Lists.ASCENDING, comparator );
    }     
    return( listPoints );
  } // getUniquePoits method 
  
  
  private int highest( int[] array )
    // Given an array of integers, this method returns the greatest in value.  Colisions in value return
    // the first one encountered.  After encountering the first member of array, each defurther element
    // of the array is compaired to the current greatest known in value.  The highest known in value
    // when the array is exausted becomes the return of this method.  If the array is null of contains
    // no members, the value of zero is returned.    
  {
    if( (array == null)  ||  (array.length == 0) )
      return( 0 );
    int greatest = array[0];
    for( int i = 1; i < array.length; i++ ){
      if( array[i] > greatest )           
        greatest = array[i];
    }
    return( greatest );
  } // method highest.
  
  
  /**
   * Returns 0 when every diode's and transistor's solution agrees with the mode it was solved in.
   * Otherwise it returns a negative code for the first failed test: -1 Ib negative, -2
   * collector-emitter voltage below saturation in standard mode, -3 or -4 Ic or Ie negative in
   * saturation, -5 base-emitter voltage above turn-on in mode 2, -6 diode current negative while
   * on, -7 diode voltage above Vbe(on) while off. Callers treat any nonzero value as rejection.
   * results holds Ic, Ib, Ie at n, n+1, n+2, and node voltages after the IVariables current
   * entries.
   */
  private int simulationCheckModes( double[] results, List<Point> listPoints, int[] nodes, int itteration )
  // This method checks that the current mode of pieceWize devices will be still
  // of this mode for results given.
  {
    // Used in searches
    Device      piece;
    PointComparator comparator = new PointComparator();
    
    Character   Dtype;
    int         indexC = 0, indexB = 0, indexE = 0;
    int         n = 0;        // Current V variable.
    int         mode;
    int         itter = itteration;
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      
      switch( Dtype.charValue() ){
        case 'R'  :
        // Current through is calculated therefore no check required.
          n += 1;
        break;
        case 'V'  :
        // Current through is calculated therefore no check required.
          n += 1;
        break;
        case 'I'  :
        // Current through is calculated therefore no check required.
          n += 1;
        break;
        case 'C'  :
        // Current through is calculated therefore no check required.
          n += 1;
        break;
        case 'L'  :
          n += 1;
        break;
        case 'E'  :
        // Current through is calculated therefore no check required.
          n += 1;
        break;
        case 'G'  :
        // Current through is calculated therefore no check required.
          n += 1;
        break;
        case 'F'  :
        // Ox current through is calculated therefore no check required.
        // Ix current is defined therefore no check required.
          n += 2;
        break;
        case 'H'  :
        // Oy current through is calculated therefore no check required.
        // Iy current is defined therefore no check required.
          n += 2;
        break;
        
        
        case 'D'  :
          // A diode consumes a base-2 digit and J a base-3 digit here; J is not checked.
          mode       = itter % 2;
          itter   = itter / 2;
          indexC = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          indexB = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          if( mode == 0 ){           // On: the current must flow from anode to cathode.
            if( results[n] < 0.0 ) return( -6 );
          } else {                   // Off: the voltage across may not exceed Vbe(on).
            double Vd = 0.0;
            if( nodes[indexC] != 0 )
              Vd += results[IVariables + nodes[indexC]-1];
            if( nodes[indexB] != 0 )
              Vd -= results[IVariables + nodes[indexB]-1];
            if( Vd > Double.valueOf( piece.getParameter( "Vbe(on)" ) ).doubleValue() ) return( -7 );
          }
          n += 1;  
        break;
        
        case 'J'  :
          mode      = itter % 3;
          itter   = itter / 3;
          n += 3;  
        break;
        
        case 'Q'  :
          // Initialise variables.
          indexC = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          indexB = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          indexE = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
          // Check configuration
          mode      = itter % 3;
          itter   = itter / 3;
          if( mode == 0 ){           // Standard mode.
            if( results[n+1] < 0.0 ) return( -1 );  // Ib must be positive.
            if( piece.getParameter( "Model" ).equalsIgnoreCase( "NPN" ) ){
              // Verify Vce is not below Vce(sat).
              double Vce = 0.0;
              if( nodes[indexC] != 0 )
                Vce += results[IVariables + nodes[indexC]-1];
              if( nodes[indexE] != 0 )
                Vce -= results[IVariables + nodes[indexE]-1];
              if( Vce < Double.valueOf( piece.getParameter( "Vce(sat)" ) ).doubleValue() ) return( -2 );
            } else {
              double Vec = 0.0;
              if( nodes[indexE] != 0 )
                Vec += results[IVariables + nodes[indexE]-1];
              if( nodes[indexC] != 0 )
                Vec -= results[IVariables + nodes[indexC]-1];
              if( Vec < Double.valueOf( piece.getParameter( "Vec(sat)" ) ).doubleValue() ) return( -2 );
            }
            
          } else if( mode == 1 ){    // Saturation mode.
            if( results[n+0] < 0.0 ) return( -3 );  // Ic must be positive.
            if( results[n+1] < 0.0 ) return( -1 );  // Ib must be positive.
            if( results[n+2] < 0.0 ) return( -4 );  // Ie must be positive.
          } else {                   // Reverse mode. 
            // For reverse mode Ib is implied, so the base-emitter voltage
            // may not exceed its turn on voltage.
            if( piece.getParameter( "Model" ).equalsIgnoreCase( "NPN" ) ){
              double Vbe = 0.0;
              if( nodes[indexB] != 0 )
                Vbe += results[IVariables + nodes[indexB]-1];
              if( nodes[indexE] != 0 )
                Vbe -= results[IVariables + nodes[indexE]-1];
              // Fails check if beyond Vbe(on).
              if( Vbe > Double.valueOf( piece.getParameter( "Vbe(on)" ) ).doubleValue() ) return( -5 );
            } else {
              double Veb = 0.0;
              if( nodes[indexE] != 0 )
                Veb += results[IVariables + nodes[indexE]-1];
              if( nodes[indexB] != 0 )
                Veb -= results[IVariables + nodes[indexB]-1];
              if( Veb > Double.valueOf( piece.getParameter( "Veb(on)" ) ).doubleValue() ) return( -5 );
            }
          }
          n += 3;
        break;        
      } // End of switch.
    }
    return( 0 );
  } // simulationCheckModes method
  
  
  /**
   * On a bad index it prints diagnostics and leaves that title null, which getResults(int) cannot
   * pad.
   */
  private void simulationExtractTitles( int[] extractEntries )
  {
    int i;
    titles = new String[ extractEntries.length + 1 ];
    titles[0] = "Time";
    
    for( i = 0; i < extractEntries.length; i++ ){
      try{
        titles[i+1] = allTitles.get( extractEntries[i] );
      }catch( Exception exception ){
        System.out.println( "All Titles Numbers: " + allTitles.size() );
        System.out.println( "Index wanted: " + extractEntries[i] );
      }
    }
    
    return;
  } // simulationExtractTitles method
  
  
  /**
   * Probe links index results directly, so each must lie within the solution length.
   */
  private double[] simulationExtractValues( double[] results, int[] extractEntries )
  {
    int i;
    double[]  answer = new double[ extractEntries.length ];
    
    for( i = 0; i < extractEntries.length; i++ )
      answer[i] = results[ extractEntries[i] ];
    
    return( answer );
  } // simulationExtractValues
  
  
  /**
   * amperePoints gets one entry per current variable, in the same order and count as
   * simulationSetupMatrice, so a position in it is also a solution column. A current probe must
   * sit on the first pin of a one-current device, any pin of J, M or Q, or pin 0 or 2 of F and H.
   */
  private int[] simulationGetProbeLinks( List<Point> listPoints, int[] nodes )
  // Extracts the probe links and resolves them to which elements to extract.
  throws Exception
  {
    // Used in searches.
    PointComparator comparator = new PointComparator();  
    
    Device       piece = null;
    Character    Dtype = null;
    
    // Flow variables information.
    List<Point> amperePoints = new ArrayList<Point>( 0 );
    
    // Information regarding what to extract.
    List<Integer> extractionColumns = new ArrayList<Integer>( 0 );
    int           index;
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      if( "RLCDVI".indexOf( Dtype.charValue() ) != -1 ){
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ) );
        
      }else if( "JQM".indexOf( Dtype.charValue() ) != -1 ){
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ) );
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ) );
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ) );
        
      }else if( "EG".indexOf( Dtype.charValue() ) != -1 ){
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ) );
        
      }else if( "FH".indexOf( Dtype.charValue() ) != -1 ){
        // Control current first, then the output current on the first device pin.
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ) );
        amperePoints.add( translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ) );
      }
    }
    
    // Now extract probe linkages.
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      if( Dtype.charValue() == '^' ){
        if( piece.getParameter( "Model Name" ).equalsIgnoreCase( "Probe Voltage" ) ){
          index = Lists.search( listPoints, piece.getPosition( 0 ), Lists.ASCENDING, comparator );
          // A voltage probe must sit on a point collected by getUniquePoits that is not ground,
          // since ground has no column.
          if( (index < 0) || (nodes[index] == 0) )
            throw( new Exception( "Probe not on valid voltage point: " + piece.toReducedString() ) );
          // Voltage variables follow the current variables.
          extractionColumns.add( IVariables + nodes[index] - 1 );
        } else if( piece.getParameter( "Model Name" ).equalsIgnoreCase( "Probe Current" ) ){
          index = Lists.searchUnsorted( amperePoints, piece.getPosition( 0 ), 0, comparator );
          if( index < 0 )
            throw( new Exception( "Probe not on valid current point: " + piece.toReducedString() ) );
          extractionColumns.add( index );
        } else
          throw( new Exception( "Probe not recognised: " + piece.toString() ) );
      }
    }
    
    if( extractionColumns.size() == 0 ) return( null );  // No probes present.
    // Comparator required for sorting Integers.
    Comparator<Integer> comparatorInteger = new IntegerComparator();
    // Sorting puts output columns in variable order, not in the order probes appear.
    Lists.sort( extractionColumns, Lists.ASCENDING, comparatorInteger );
    // Copy to an array of the proper size.
    int[] probeLinks = new int[ extractionColumns.size() ];
    for( int i = 0; i < extractionColumns.size(); i++ )
      probeLinks[i] = extractionColumns.get( i ).intValue();
    
    return( probeLinks );
  } // simulationGetProbeLinks method
  
  
  /**
   * Layout rule: columns 0..IVariables-1 are device current unknowns in schematic order. The
   * remaining columns are the voltages of nodes 1..VVariables; node k is column IVariables + k -
   * 1, and ground has no column. Rows 0..IVariables-1 hold device equations; the rest hold the
   * current sum at each node. simulationSetupTitles, simulationGetProbeLinks,
   * simulationUpdateEnergy, simulationUpdatePieceWise and simulationCheckModes must advance n by
   * the same count per device type as here, or equations and titles land on the wrong device. Only
   * non-zero entries are written, so the arrays must start zeroed.
   */
  private void simulationSetupMatrice( double[][] matrix, double[] constants, List<Point> listPoints, int[] nodes )
  // Given the constants; resitance vector = then sets up resitance matrix.
  {
    // Used in searches
    PointComparator comparator = new PointComparator();
    Device       piece;
    Character    Dtype = null;
    
    int          DeviceNumber = 0;
    int          n = 0;              // Current I variable.
    
    int          index1, index2, index3, index4;
    double       value, frequency, phase, AC, DC;
    
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      if( Dtype != piece.getType() ){
        Dtype = piece.getType();
        DeviceNumber = 1;
      }else DeviceNumber++;
      
      if( "R".indexOf( Dtype.charValue() ) != -1 ){
        // Row reads R*I - V1 + V2 = 0, that is V1 - V2 = R*I. In the node rows the current leaves
        // node 1 (-1) and enters node 2 (+1).
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        
        matrix[n][n] = Double.valueOf( piece.getParameter( "Value" ) ).doubleValue();
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n][IVariables + nodes[index1]-1] = -1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n][IVariables + nodes[index2]-1] = 1.0;
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1]-1][n] = -1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2]-1][n] = 1.0;
        n++;  
        
      }else if( "C".indexOf( Dtype.charValue() ) != -1 ){
        // Handles capacitors.
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        // The capacitor is held as a voltage source, V1 - V2 = constants[n].
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n][IVariables + nodes[index1]-1] = 1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n][IVariables + nodes[index2]-1] = -1.0;
        
        // The constant starts at Initial Voltage; simulationUpdateEnergy integrates the capacitor
        // current into it each step.
        constants[n] = Double.valueOf( piece.getParameter( "Initial Voltage" ) ).doubleValue();
        
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1]-1][n] = -1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2]-1][n] = 1.0;
        n++;  
        
      }else if( "L".indexOf( Dtype.charValue() ) != -1 ){
        // Handles inductors.
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        // The inductor is held as a current source, I = constants[n], starting at Initial Current.
        // simulationUpdateEnergy advances it from the voltage across the inductor.
        matrix[n][n] = 1.0;
        constants[n] = Double.valueOf( piece.getParameter( "Initial Current" ) ).doubleValue();
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1]-1][n] = -1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2]-1][n] = 1.0;
        n++;
      }else if( "D".indexOf( Dtype.charValue() ) != -1 ){
        // The diode row is set by the piecewise update; in the node rows the current leaves the
        // anode (pin 0) and enters the cathode (pin 1), as a resistor's does.
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1]-1][n] = -1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2]-1][n] = 1.0;
        n++;
      }else if( "Q".indexOf( Dtype.charValue() ) != -1 ){
        // Handles bipolar transistors.
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        // Check if NPN or PNP model, and add features accordingly.
        if( piece.getParameter( "Model" ).equalsIgnoreCase( "NPN" ) ){
          // Only the node-sum columns are set here; the three transistor rows depend on the mode
          // and are filled by simulationUpdatePieceWise before every solve. For NPN, Ic and Ib
          // leave their nodes into the device and Ie enters the emitter node; PNP reverses all
          // three signs.
          if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
            matrix[IVariables + nodes[index1]-1][n+0] = -1.0;
          
          if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
            matrix[IVariables + nodes[index2]-1][n+1] = -1.0;
          
          if( nodes[index3] != 0 )           // Node 0/Ground does not have a solved voltage.
            matrix[IVariables + nodes[index3]-1][n+2] =  1.0;
        } else {
          
          if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
            matrix[IVariables + nodes[index1]-1][n+0] = 1.0;
          
          if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
            matrix[IVariables + nodes[index2]-1][n+1] = 1.0;
          
          if( nodes[index3] != 0 )           // Node 0/Ground does not have a solved voltage.
            matrix[IVariables + nodes[index3]-1][n+2] = -1.0;
        }
        n += 3;
        
      }else if( "V".indexOf( Dtype.charValue() ) != -1 ){
        // Handles sine voltage sources.
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        
        // Row reads V1 - V2 = source value at t = 0; simulationUpdateEnergy refreshes constants[n]
        // for later times.
        if( nodes[index1] != 0 ){           // Node 0/Ground does not have a solved voltage.
          matrix[n][IVariables + nodes[index1]-1] = 1.0;
        }
        if( nodes[index2] != 0 ){          // Node 0/Ground does not have a solved voltage.
          matrix[n][IVariables + nodes[index2]-1] = -1.0;
        }
        DC  = Double.valueOf( piece.getParameter( "DC Value" ) ).doubleValue();
        AC  = Double.valueOf( piece.getParameter( "AC Value" ) ).doubleValue();
        frequency = Double.valueOf( piece.getParameter( "Frequency" ) ).doubleValue();
        phase  = Double.valueOf( piece.getParameter( "Phase" ) ).doubleValue();
        constants[n] = sourceOutput( DC, AC, frequency, phase, 0.0 );
        
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1] - 1][n] =  1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2] - 1][n] = -1.0;
        n++;
      }else if( "I".indexOf( Dtype.charValue() ) != -1 ){
        // Handles sine current sources.
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        
        // The source current is the unknown itself, I = source value.
        matrix[n][n] = 1.0;
        
        DC  = Double.valueOf( piece.getParameter( "DC Value" ) ).doubleValue();
        AC  = Double.valueOf( piece.getParameter( "AC Value" ) ).doubleValue();
        frequency = Double.valueOf( piece.getParameter( "Frequency" ) ).doubleValue();
        phase  = Double.valueOf( piece.getParameter( "Phase" ) ).doubleValue();
        constants[n] = sourceOutput( DC, AC, frequency, phase, 0.0 );
        
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1] - 1][n] =  1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2] - 1][n] = -1.0;
        n++;
      }else if( "E".indexOf( Dtype.charValue() ) != -1 ){
        
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        index4 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
        
        // Row reads Gain*(V3 - V4) - V1 + V2 = 0, so V1 - V2 = Gain*(V3 - V4). Control pins 2 and
        // 3 only sense voltage and get no node-row entries.
        value  = Double.valueOf( piece.getParameter( "Gain" ) ).doubleValue();
        if( nodes[index3] != 0 )           
          matrix[n][IVariables + nodes[index3] - 1] =  value;
        if( nodes[index4] != 0 )           
          matrix[n][IVariables + nodes[index4] - 1] = -value;
        if( nodes[index1] != 0 )           
          matrix[n][IVariables + nodes[index1] - 1] = -1.0;
        if( nodes[index2] != 0 )           
          matrix[n][IVariables + nodes[index2] - 1] =  1.0;
        
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1] - 1][n] =  1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2] - 1][n] = -1.0;
        n++;  
        
      }else if( "G".indexOf( Dtype.charValue() ) != -1 ){
        
        index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        index4 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        
        // Row reads I - Gain*(V3 - V4) = 0, with V3 and V4 taken from pins 2 and 3; the control
        // pins draw no current.
        matrix[n][n] = 1.0;
        
        if( nodes[index3] != 0 )           
          matrix[n][IVariables + nodes[index3] - 1] = -Double.valueOf( piece.getParameter( "Gain" ) ).doubleValue();
        if( nodes[index4] != 0 )           
          matrix[n][IVariables + nodes[index4] - 1] =  Double.valueOf( piece.getParameter( "Gain" ) ).doubleValue();
        
        
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1] - 1][n] =  1.0;
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2] - 1][n] = -1.0;
        n++;
      }else if( "F".indexOf( Dtype.charValue() ) != -1 ){
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        index4 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
        
        // Current n is the control current through pins 2 and 3, and current n+1 is the output
        // through pins 0 and 1. Row n gives output = Gain*control. Row n+1 gives V(pin 2) - V(pin
        // 3) = 0, a zero-volt sense element like the VF source in the net list.
        value  = Double.valueOf( piece.getParameter( "Gain" ) ).doubleValue();
        
        matrix[n+0][n+0] = value;
        matrix[n+0][n+1] = -1.0;
        if( nodes[index3] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n+1][IVariables + nodes[index3]-1] = 1.0;
        if( nodes[index4] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n+1][IVariables + nodes[index4]-1] = -1.0;
        
        if( nodes[index3] != 0 )           
          matrix[IVariables + nodes[index3]-1][n+0] = -1.0;
        if( nodes[index4] != 0 )           
          matrix[IVariables + nodes[index4]-1][n+0] =  1.0;
        // Flow out of pin 0, ground.
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1]-1][n+1] =  1.0;
        // Flow into of pin 1, source.
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2]-1][n+1] = -1.0;
        n += 2;
        
      }else if( "H".indexOf( Dtype.charValue() ) != -1 ){
        index3 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        index4 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 3 ) ), Lists.ASCENDING, comparator );
        
        index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        
        // Row n gives V(pin 0) - V(pin 1) = Gain*control current. Row n+1 is the same zero-volt
        // sense across pins 2 and 3. The output current n+1 is fixed only by the node sums.
        value  = Double.valueOf( piece.getParameter( "Gain" ) ).doubleValue();
        
        matrix[n+0][n+0] = value; 
        
        if( nodes[index1] != 0 )           
          matrix[n+0][IVariables + nodes[index1]-1] = -1.0;
        if( nodes[index2] != 0 )           
          matrix[n+0][IVariables + nodes[index2]-1] =  1.0;
        if( nodes[index3] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n+1][IVariables + nodes[index3]-1] =  1.0;
        if( nodes[index4] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[n+1][IVariables + nodes[index4]-1] = -1.0;
        
        if( nodes[index3] != 0 )           
          matrix[IVariables + nodes[index3]-1][n+0] = -1.0;
        if( nodes[index4] != 0 )           
          matrix[IVariables + nodes[index4]-1][n+0] =  1.0;
        // Flow out of pin 0, ground.
        if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index1]-1][n+1] =  1.0;
        // Flow into of pin 1, source.
        if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
          matrix[IVariables + nodes[index2]-1][n+1] = -1.0;
        n += 2;
      }
    }
    return;
  } // simulationSetupMatrice method
  
  
  /**
   * allTitles mirrors the solution vector: device currents in schematic order, then
   * V(1)..V(VVariables), so index k names unknown k. Devices are numbered as in the net list,
   * restarting at 1 whenever the type changes from the previous device.
   */
  private void simulationSetupTitles() 
  {
    allTitles = new ArrayList<String>( 0 );
    Device   piece = null;
    Character  Dtype = null;
    int      DeviceNumber = 0;
    int      n = 0;                 // Current I-variable being worked.
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      if( Dtype != piece.getType() ){
        Dtype = piece.getType();
        DeviceNumber = 1;
      }else DeviceNumber++;
      
      // IVariables can be based on type, but VVariables is based on there
      // value extracted earlier.  We will insist that IVariables adhear to
      // their definations.
      switch( Dtype.charValue() ){
        case 'R'  :
          allTitles.add( "I(R" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'V'  : 
          allTitles.add( "I(V" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'I'  :
          allTitles.add( "I(I" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'C'  :
          allTitles.add( "I(C" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'L'  :
          allTitles.add( "I(L" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'Q'  : 
          allTitles.add( "I(Q" + DeviceNumber + "c)" );
          allTitles.add( "I(Q" + DeviceNumber + "b)" );
          allTitles.add( "I(Q" + DeviceNumber + "e)" );
          n += 3;
        break;
        
        case 'D'  :
          allTitles.add( "I(D" + DeviceNumber + ")" );
          n++;  
        break;
        
        case 'E'  :
          allTitles.add( "I(E" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'G'  :
          allTitles.add( "I(G" + DeviceNumber + ")" );
          n++;
        break;
        
        case 'F'  :
          allTitles.add( "I(VF" + DeviceNumber + ")" );
          allTitles.add( "I(F" + DeviceNumber + ")" );
          n += 2;
        break;

        case 'H'  :
          allTitles.add( "I(VH" + DeviceNumber + ")" );
          allTitles.add( "I(H" + DeviceNumber + ")" );
          n += 2;
        break;
      }
    }
    
    for( int i = 0;  i < VVariables; i++ )
      allTitles.add( "V(" + (i + 1) + ")" );
    
    return;
  } // simulationSetupTitles method
  
  
  /**
   * Forward-Euler step from the previous solution. A capacitor's voltage constant grows by dt*I/C
   * and an inductor's current constant by dt*(V1 - V2)/L. Example: C = 1e-6, previous current
   * 1e-3, dt = 1e-5 adds 0.01 to the capacitor voltage. A dt of 0 leaves both unchanged. Sources
   * are re-evaluated at t. Types with no case here (wires, grounds, probes) own no current
   * variable, so n must not move for them.
   */
  private void simulationUpdateEnergy( double[] constants, List<Point> listPoints, int[] nodes, double[] results, double t, double dt )
  // This updates the resitance vector based on previous solution contained in results.
  {
    // Used in searches
    PointComparator comparator = new PointComparator();
    
    Character Dtype = null;
    Device   piece      = null;
        
    int       n         = 0;              // Current Vx or tx variable being worked.
    
    int       index1, index2;
    double    voltage;
    double    DC, AC, frequency, phase;
    
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      
      switch( Dtype.charValue() ){
        
        case 'R'  :
        // Will not use a energy storage of this device.
          n += 1;
        break;
        
        case 'C'  :
          constants[n] += dt * results[n] / Double.valueOf( piece.getParameter( "Value" ) ).doubleValue();
          n ++;
        break;
        
        case 'L'  :
          // V over L.
          index1 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
          index2 = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
          voltage  = 0.0;
          if( nodes[index1] != 0 )           // Node 0/Ground does not have a solved voltage.
            voltage  = results[IVariables + nodes[index1] - 1];
          if( nodes[index2] != 0 )           // Node 0/Ground does not have a solved voltage.
            voltage -= results[IVariables + nodes[index2] - 1];
          constants[n] += dt * voltage / Double.valueOf( piece.getParameter( "Value" ) ).doubleValue();
          n ++;
        break;
        
        case 'V'  : 
          // Solve for functions results.
          DC  = Double.valueOf( piece.getParameter( "DC Value" ) ).doubleValue();
          AC  = Double.valueOf( piece.getParameter( "AC Value" ) ).doubleValue();
          frequency = Double.valueOf( piece.getParameter( "Frequency" ) ).doubleValue();
          phase  = Double.valueOf( piece.getParameter( "Phase" ) ).doubleValue();
          constants[n] = sourceOutput( DC, AC, frequency, phase, t );
          n++;
        break;
        
        case 'I'  :
          // Solve for functions results.
          DC  = Double.valueOf( piece.getParameter( "DC Value" ) ).doubleValue();
          AC  = Double.valueOf( piece.getParameter( "AC Value" ) ).doubleValue();
          frequency = Double.valueOf( piece.getParameter( "Frequency" ) ).doubleValue();
          phase  = Double.valueOf( piece.getParameter( "Phase" ) ).doubleValue();
          constants[n] = sourceOutput( DC, AC, frequency, phase, t );
          n++;
        break;
        
        case 'Q'  :
          n += 3;  
        break;
        
        case 'M'  :
          n += 3;
        break;
        
        case 'J'  :
          n += 3;  
        break;
        
        case 'D'  :
          n++;
        break;
        
        case 'E'  :
          n++;  
        break;
        
        case 'G'  :
          n++;
        break;
        
        case 'F'  :
          n += 2;
        break;
        
        case 'H'  :
          n += 2;
        break;
        
        case '!'   :
        // No simulation info to process.
        break;
      } // End of switch
    }
  } // simulationUpdateEnergy method
  
  
  /**
   * The iteration number is read as a mixed-radix number, one digit per piecewise device in
   * schematic order, least significant first: base 2 for each diode and base 3 for each
   * transistor. With a diode followed by a transistor, iteration 5 gives diode mode 1 (5 % 2) and
   * transistor mode 2 (2 % 3). simulationCheckModes peels digits the same way, so both see the
   * same combination.
   */
  private void simulationUpdatePieceWise( double[][] matrix, double[] constants, List<Point> listPoints, int[] nodes, int itteration )
  // This updates the matrii based on previous solution contained in results and
  // its piecewise configuration.
  {
    // Used in searches
    PointComparator comparator = new PointComparator();
  
    Character Dtype = null;
    Device   piece      = null;
        
    int       n         = 0;              // Current Vx or tx variable being worked.
    int       mode      = 0;              // Either itterates through piecewise modes.
    int       itter   = itteration;
    
    int       indexC;
    int       indexB;
    int       indexE;
    
    for( int i = 0; i < schematic.size(); i++ ){
      piece = schematic.getDevice( i );
      Dtype = piece.getType();
      
      // Rows for these devices are fixed by simulationSetupMatrice; only n is advanced here, to
      // stay aligned with the current variables.
      if( "RCLVIEG".indexOf( Dtype.charValue() ) != -1 ){
        n += 1;
      } else if( "FH".indexOf( Dtype.charValue() ) != -1 ){
        n += 2;
      }else 
      
      if( "D".indexOf( Dtype.charValue() ) != -1 ){
        mode      = itter % 2;
        itter   = itter / 2;
        
        // Handles Diodes, 0=ON, 1=OFF
        indexC = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        indexB = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        
        // Both diode modes write the same three entries, so nothing from the other mode remains in
        // the row.
        if( mode == 0 ){     // Diode is on.
          if( nodes[indexC] != 0 )                    // Equation: +Vc 
            matrix[n][IVariables + nodes[indexC]-1] = 1.0;
          if( nodes[indexB] != 0 )                    // Equation: -Vb 
            matrix[n][IVariables + nodes[indexB]-1] = -1.0;
          matrix[n][n] = 0.0;                         // Equation: requirement for condution.      
          constants[n] = Double.valueOf( piece.getParameter( "Vbe(on)" ) ).doubleValue();
          
        }else {        // Diode is off.
          if( nodes[indexC] != 0 )                    // Equation: +Vc 
            matrix[n][IVariables + nodes[indexC]-1] = 0.0;
          if( nodes[indexB] != 0 )                    // Equation: -Vb 
            matrix[n][IVariables + nodes[indexB]-1] = 0.0;
          matrix[n][n] = 1.0;      
          constants[n] = 0.0;         
        }
        n++;
      }else 
      
      if( "Q".indexOf( Dtype.charValue() ) != -1 ){
        mode      = itter % 3;
        itter   = itter / 3;
        indexC = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 0 ) ), Lists.ASCENDING, comparator );
        indexB = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 1 ) ), Lists.ASCENDING, comparator );
        indexE = Lists.search( listPoints, translatePoint( piece.getPosition( 0 ), piece.getConnection( 2 ) ), Lists.ASCENDING, comparator );
        
        // Every mode rewrites all coefficients of the transistor's three rows at its terminal
        // voltage columns and its own three current columns, zeros included. The same matrix is
        // reused across modes and time steps, so any entry an earlier mode set would otherwise
        // stay in the equations. Standard mode rows read Ic - beta*Ib = 0, Vb - Ve = Vbe(on)
        // (minus Veb(on) for PNP), and Ic + Ib - Ie = 0.
        if( mode == 0 ){           // Standard mode.
          // Below is order is so that comments appear in order of row display.
          if( nodes[indexC] != 0 ){    
            matrix[n+0][IVariables + nodes[indexC]-1] = 0.0;  // Equation (1): (Ic= 0)
            matrix[n+1][IVariables + nodes[indexC]-1] = 0.0;  // Equation (2): x
            matrix[n+2][IVariables + nodes[indexC]-1] = 0.0;  // Equation (3): (Vc= 0)
          }
          
          if( nodes[indexB] != 0 ){
            matrix[n+0][IVariables + nodes[indexB]-1] = 0.0;  // Equation (1): (Vb= 0)
            matrix[n+1][IVariables + nodes[indexB]-1] = 1.0;  // Equation (2): Ib
            matrix[n+2][IVariables + nodes[indexB]-1] = 0.0;  // Equation (3): (Vb= 0)
          }
          
          if( nodes[indexE] != 0 ){
            matrix[n+0][IVariables + nodes[indexE]-1] = 0.0;  // Equation (1): (Ve= 0)
            matrix[n+1][IVariables + nodes[indexE]-1] =  -1.0;  // Equation (2): x
            matrix[n+2][IVariables + nodes[indexE]-1] =  0.0;  // Equation (3): (Ve= 0)
          }
          
          matrix[n+0][n+0] = 1.0;                     // Equation (1): written above.
          matrix[n+1][n+0] = 0.0;                     // Equation (2): written above.
          matrix[n+2][n+0] = 1.0;                     // Equation (3): (Ic= Ic)
          matrix[n+0][n+1] = 0.0 - Double.valueOf( piece.getParameter( "Forward Beta" ) ).doubleValue();  // Equation (1): (-Hfe( Ib)= 0
          matrix[n+1][n+1] = 0.0;                     // Equation (2): written above.
          matrix[n+2][n+1] = 1.0;                     // Equation (3): (Ib= Ib)
          matrix[n+0][n+2] = 0.0;                     // Equation (1): written above.
          matrix[n+1][n+2] = 0.0;                     // Equation (2): written above.
          matrix[n+2][n+2] = -1.0;                    // Equation (3): (-Ie= Ie)
          if( piece.getParameter( "Model" ).equalsIgnoreCase( "NPN" ) ){
            constants[n+0] = 0.0;
            constants[n+1] = Double.valueOf( piece.getParameter( "Vbe(on)" ) ).doubleValue();
            constants[n+2] = 0.0;
          } else {
            constants[n+0] = 0.0;
            constants[n+1] = 0.0 - Double.valueOf( piece.getParameter( "Veb(on)" ) ).doubleValue();
            constants[n+2] = 0.0;
          }
            
        }else if( mode == 1 ){     // Saturated mode.
          // Below is order is so that comments appear in order of row display.
          if( nodes[indexC] != 0 ){    
            // In saturation the rows read Vc - Ve = Vce(sat) (minus Vec(sat) for PNP), Vb - Ve =
            // Vbe(on) (minus Veb(on) for PNP), and Ic + Ib - Ie = 0.
            matrix[n+0][IVariables + nodes[indexC]-1] =  1.0;  // Equation (1): (Ic= Ic)
            matrix[n+1][IVariables + nodes[indexC]-1] = 0.0;   // Equation (2): x
            matrix[n+2][IVariables + nodes[indexC]-1] = 0.0;   // Equation (3): (Vc= 0)
          }
          
          if( nodes[indexB] != 0 ){
            matrix[n+0][IVariables + nodes[indexB]-1] = 0.0;   // Equation (1): (Vb= Vb)
            matrix[n+1][IVariables + nodes[indexB]-1] = 1.0;   // Equation (2): (Ib)
            matrix[n+2][IVariables + nodes[indexB]-1] = 0.0;   // Equation (3): (Vb)
          }
          
          if( nodes[indexE] != 0 ){
            matrix[n+0][IVariables + nodes[indexE]-1] = -1.0;  // Equation (1): (-Ve= Ve)
            matrix[n+1][IVariables + nodes[indexE]-1] = -1.0;  // Equation (2): (-x)
            matrix[n+2][IVariables + nodes[indexE]-1] =  0.0;  // Equation (3): x
          }
          // Below is order is so that comments appear in order of row display.
          matrix[n+0][n+0] = 0.0;                     // Equation (1): x
          matrix[n+1][n+0] = 0.0;                     // Equation (2): x
          matrix[n+2][n+0] = 1.0;                     // Equation (3): (Ic= Ic)
          matrix[n+0][n+1] = 0.0;                     // Equation (1): x
          matrix[n+1][n+1] = 0.0;                     // Equation (2): x
          matrix[n+2][n+1] = 1.0;                     // Equation (3): (Ib= Ib)
          matrix[n+0][n+2] = 0.0;                     // Equation (1): x
          matrix[n+1][n+2] = 0.0;                     // Equation (2): x
          matrix[n+2][n+2] = -1.0;                    // Equation (3): (-Ie= Ie)
          
          if( piece.getParameter( "Model" ).equalsIgnoreCase( "NPN" ) ){
            constants[n+0] = Double.valueOf( piece.getParameter( "Vce(sat)" ) ).doubleValue();
            constants[n+1] = Double.valueOf( piece.getParameter( "Vbe(on)" ) ).doubleValue();
            constants[n+2] = 0.0;
          } else {
            constants[n+0] = 0.0 - Double.valueOf( piece.getParameter( "Vec(sat)" ) ).doubleValue();
            constants[n+1] = 0.0 - Double.valueOf( piece.getParameter( "Veb(on)" ) ).doubleValue();
            constants[n+2] = 0.0;
          }
        
        }else {     // Reverse or off condution mode.
          // Below is order is so that comments appear in order of row display.
          if( nodes[indexC] != 0 ){    
            matrix[n+0][IVariables + nodes[indexC]-1] = 0.0;  // Equation (1): (Vc= 0)
            matrix[n+1][IVariables + nodes[indexC]-1] = 0.0;  // Equation (2): x
            matrix[n+2][IVariables + nodes[indexC]-1] = 0.0;  // Equation (3): (Vc= 0)
          }
          
          if( nodes[indexB] != 0 ){
            matrix[n+0][IVariables + nodes[indexB]-1] = 0.0;  // Equation (1): (Vb= 0)
            matrix[n+1][IVariables + nodes[indexB]-1] = 0.0;  // Equation (2): x
            matrix[n+2][IVariables + nodes[indexB]-1] = 0.0;  // Equation (3): (Vb= 0)
          }
          
          if( nodes[indexE] != 0 ){
            matrix[n+0][IVariables + nodes[indexE]-1] = 0.0;  // Equation (1): (Ve= 0)
            matrix[n+1][IVariables + nodes[indexE]-1] = 0.0;  // Equation (2): x
            matrix[n+2][IVariables + nodes[indexE]-1] = 0.0;  // Equation (3): (Ve= 0)
          }
          
          // Mode 2 forces all three transistor currents to zero and ignores the terminal voltages.
          matrix[n+0][n+0] = 1.0;
          matrix[n+1][n+0] = 0.0;                     // Equation (2): x
          matrix[n+2][n+0] = 0.0;                     // Equation (3): 0 = Ic
          matrix[n+0][n+1] = 0.0;                     // Equation (1): x
          matrix[n+1][n+1] = 1.0;
          matrix[n+2][n+1] = 0.0;                     // Equation (3): 0 = Ib
          matrix[n+0][n+2] = 0.0;                     // Equation (1): x
          matrix[n+1][n+2] = 0.0;                     // Equation (2): x
          matrix[n+2][n+2] = 1.0;
          
          constants[n+0] = 0.0;
          constants[n+1] = 0.0;
          constants[n+2] = 0.0;
        }
        n += 3;  
      }      
    }
    return;
    
  } // End of simulationUpdatePieceWise method
  
  
  /**
   * Phase is in degrees, and delta is the position in cycles, folded into [-0.5, 0.5] by
   * IEEEremainder to keep the sine argument small. Example: 50 Hz, t = 0.013 s and phase 90 give
   * 0.65 + 0.25 = 0.9, folded to -0.1, so output = DC + AC*sin(-0.2π) ≈ DC - 0.588*AC. An AC of 0
   * returns DC exactly.
   */
  private double sourceOutput( double DC, double AC, double frequency, double phase, double time )
  {
    double delta = frequency * time + phase / 360.0;
    delta = Math.IEEEremainder( delta, 1.0 );
    double output;
    if( AC != 0.0 )
      output = DC + AC * Math.sin( delta * Math.PI * 2.0 ); 
    else
      output = DC;
    return( output );
  } // sourceOutput method
  
  
  /**
   * Pin offsets are relative to the device's first position.
   */
  private Point translatePoint( Point originalPoint, Point translation ){
    // Used to change a position refrence to an absolute position.
    return( new Point( originalPoint.x + translation.x, originalPoint.y + translation.y ) );
  } // translatePoint method

  
} // class Analyzer
