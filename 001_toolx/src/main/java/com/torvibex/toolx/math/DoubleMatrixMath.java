/*
 * Dense double-matrix arithmetic on DoubleMatrix objects: elementwise addition and subtraction,
 * multiplication, inversion and determinant, all done through getElement/setElement and row or
 * column fetches. Public entry points check sizes and throw before handing off to private workers.
 * Multiplication picks one of four loops, depending on whether result is the same object as an
 * operand and which operand offers cheaper row or column access; each loop skips the zero prefix
 * and suffix of the row or column it fetches. Inversion and determinant share luDecompose, a
 * scaled partial-pivoting Crout LU factorization that overwrites its argument, so callers lose the
 * input matrix.
 */
package com.torvibex.toolx.math;

public final class DoubleMatrixMath
{
  public final static int FAST = 0;
  public final static int MEDIUM = 1;
  public final static int SLOW = 2;
  
  
  /**
   * Writes left + right elementwise into result for rows below to and every column of result; add
   * checks the sizes beforehand, so no size check is done here.
   */
  private static void addRange(DoubleMatrix result, 
                        DoubleMatrix left,
                        DoubleMatrix right,
                        int from,
                        int to)
  {
    int rowCount = result.getRowCount();
    int colCount = result.getColumnCount();
    
    for(int r = 0; r < to; r++)
    {
      for(int c = 0; c < colCount; c++)
      {
        result.setElement(r, c, 
                          left.getElement(r, c) + right.getElement(r, c));
      }
    }
  }
  
  /**
   * Requires all three matrices to share one size. result may be left or right, because each
   * position is read from both operands before result is written at that same position.
   */
  public static void add(DoubleMatrix result, DoubleMatrix left, DoubleMatrix right)
  {
    int rowCount = result.getRowCount();
    int colCount = result.getColumnCount();
    
    if((rowCount != left.getRowCount()) ||
       (colCount != left.getColumnCount()) ||
       (rowCount != right.getRowCount()) ||
       (colCount != right.getColumnCount()))
    {
      throw new RuntimeException("DoubleMatrixMath" +
      	                         "Cannot add matrix " + left.getSizeDescription() + 
      	                         " with matrix " + right.getSizeDescription() +
      	                         " into " + result.getSizeDescription());
    }
    addRange(result, left, right, 0, rowCount);
  }

  /**
   * Same traversal as addRange, writing left minus right; result may be either operand because
   * each position is read before it is written.
   */
  private static void subtractRange(DoubleMatrix result, 
                             DoubleMatrix left,
                             DoubleMatrix right,
                             int from,
                             int to)
  {
    int rowCount = result.getRowCount();
    int colCount = result.getColumnCount();
    
    for(int r = 0; r < to; r++)
    {
      for(int c = 0; c < colCount; c++)
      {
        result.setElement(r, c, 
                          left.getElement(r, c) - right.getElement(r, c));
      }
    }
  }

  public static void substract(DoubleMatrix result, DoubleMatrix left, DoubleMatrix right)
  {
    int rowCount = result.getRowCount();
    int colCount = result.getColumnCount();
    
    if((rowCount != left.getRowCount()) ||
       (colCount != left.getColumnCount()) ||
       (rowCount != right.getRowCount()) ||
       (colCount != right.getColumnCount()))
    {
      throw new RuntimeException("DoubleMatrixMath" +
                                 "Cannot subtract matrix " + left.getSizeDescription() + 
                                 " from matrix " + right.getSizeDescription() +
                                 " into " + result.getSizeDescription());
    }
    subtractRange(result, left, right, 0, rowCount);
  }

  
  /**
   * Index of the first nonzero among values[0..count), or count when all are zero; e.g. {0,0,7,0}
   * with count 4 gives 2.
   */
  private static int firstNonZero(double[] values, int count)
  {
    for(int i = 0; i < count; i++)
    {
      if(values[i] != 0) return(i);
    }
    return(count);
  }

  /**
   * One past the last nonzero index, scanning from the end, or count when all are zero; {0,0,7,0}
   * gives 3, so the nonzero span is [2,3). Both helpers return count only for an all-zero vector,
   * which is the only case where their results are equal.
   */
  private static int lastNonZero(double values[], int count)
  {
    for(int i = 0; i < count; i++)
    {
      if(values[count - 1 - i] != 0)
      {
        return(count - i);
      }
    }
    return(count);
  }

  /**
   * Sums v1[i]*v2[i] over the half-open span [first,last); only entries inside the span need valid
   * data, which lets callers fetch partial rows or columns. Returns 0 when first is not below
   * length.
   */
  private static double dotProduct(double v1[], double v2[], int length,
                            int first, int last)
  {
    double sum = 0;
    if(first < length)
    {
      for(int i = first; i < last; i++)
      {
        sum += v1[i] * v2[i];
      }
    }
    return(sum);
  }
  
  

  /**
   * Row-by-row product used when result is left. Each row of left is read only during its own
   * iteration, and the finished row is held in rowCache until all its dot products are done, so
   * later iterations still see the unchanged rows of left.
   */
  private static void multiplyLeftInPlace(DoubleMatrix result, 
                                  DoubleMatrix left,
                                  DoubleMatrix right,
                                  int from,
                                  int to)
  {
    int rc = result.getRowCount();
    int cc = result.getColumnCount();

    int length = left.getColumnCount();
    double leftRow[] = null;
    double rightColumn[] = null;
    double rowCache[] = new double[cc];
    
    for(int r = 0; r < to; r++)
    {
      // The returned array is passed back on the next call as the buffer to reuse.
      leftRow = left.getRow(r, leftRow, 0, length);
      int first = firstNonZero(leftRow, length);
      int last = lastNonZero(leftRow, length);
      
      // Equal bounds mean the left row is all zero, so the whole result row is zero without
      // reading right.
      if(last == first)
      {
        for(int c = 0; c < cc; c++)
        {
          result.setElement(r, c, 0.0);
        }
      }
      else
      {  
        for(int c = 0; c < cc; c++)
        {
          // Only the span [first,last) of each right column is fetched, because the left row is
          // zero outside it.
          rightColumn = right.getColumn(c, rightColumn, first, last);
          
          rowCache[c] = dotProduct(leftRow, rightColumn, length, 
                                   first, last);
        }  
      
        for(int c = 0; c < cc; c++)
        {
          result.setElement(r, c, rowCache[c]);
        }
      }
    }
  }
  
  /**
   * Column-by-column mirror of multiplyLeftInPlace for result == right: each column of right is
   * read only in its own iteration, and colCache holds the finished column until every row is
   * computed, so right's remaining columns stay unchanged.
   */
  private static void multiplyRightInPlace(DoubleMatrix result, 
                                  DoubleMatrix left,
                                  DoubleMatrix right,
                                  int from,
                                  int to)
  {
    int rc = result.getRowCount();
    int cc = result.getColumnCount();

    int length = left.getColumnCount();
    double leftRow[] = null;
    double rightColumn[] = null;
    double colCache[] = new double[rc];
    
    for(int c = 0; c < to; c++)
    {
      rightColumn = right.getColumn(c, rightColumn, 0, length);
      int first = firstNonZero(rightColumn, length);
      int last = lastNonZero(rightColumn, length);
      
      if(last == first)
      {
        for(int r = 0; r < rc; r++)
        {
          result.setElement(r, c, 0.0);
        }
      }
      else
      {  
      
        for(int r = 0; r < rc; r++)
        {
          // Left rows are fetched only over the nonzero span of the right column.
          leftRow = left.getRow(r, leftRow, first, last);
          
          colCache[r] = dotProduct(leftRow, rightColumn, length, 
                                       first, last);
          
        }  
      
        for(int r = 0; r < rc; r++)
        {
          result.setElement(r, c, colCache[r]);
        }
      }
    }
  }
  
  
  /**
   * For a result distinct from both operands: each column of right is fetched once in full, then a
   * partial left row is fetched per result row. Each dot product is written straight away, since
   * nothing read later lives in result.
   */
  private static void multiplyColumnWise(DoubleMatrix result, 
                                  DoubleMatrix left,
                                  DoubleMatrix right,
                                  int from,
                                  int to)
  {
    int rc = result.getRowCount();
    int cc = result.getColumnCount();

    int length = left.getColumnCount();
    double leftRow[] = null;
    double rightColumn[] = null;
    
    for(int c = 0; c < to; c++)
    {
      rightColumn = right.getColumn(c, rightColumn, 0, length);
      int first = firstNonZero(rightColumn, length);
      int last = lastNonZero(rightColumn, length);
      
      if(last == first)
      {
        for(int r = 0; r < rc; r++)
        {
          result.setElement(r, c, 0.0);
        }
      }
      else
      {  
      
        for(int r = 0; r < rc; r++)
        {
          leftRow = left.getRow(r, leftRow, first, last);
          result.setElement(r, c, 
                            dotProduct(leftRow, rightColumn, length, 
                                       first, last));
        }
      }
    }  
  }
  
  
  /**
   * Row-wise counterpart: each left row is fetched once in full, and right columns are fetched
   * over its nonzero span, once per result element.
   */
  private static void multiplyRowWise(DoubleMatrix result, 
                                  DoubleMatrix left,
                                  DoubleMatrix right,
                                  int from,
                                  int to)
  {
    int rc = result.getRowCount();
    int cc = result.getColumnCount();

    int length = left.getColumnCount();
    double leftRow[] = null;
    double rightColumn[] = null;
    
    for(int r = 0; r < to; r++)
    {
      leftRow = left.getRow(r, leftRow, 0, length);
      int first = firstNonZero(leftRow, length);
      int last = lastNonZero(leftRow, length);
      
      if(last == first)
      {
        for(int c = 0; c < cc; c++)
        {
          result.setElement(r, c, 0.0);
        }
      }
      else
      {  
        for(int c = 0; c < cc; c++)
        {
          rightColumn = right.getColumn(c, rightColumn, first, last);
          
          result.setElement(r, c, 
                          dotProduct(leftRow, rightColumn, length, 
                                     first, last));
        }  
      }
    }
  }
  
  /**
   * Requires left to be rows x inner, right inner x columns, and result left-rows x right-columns;
   * e.g. 3x4 times 4x2 into 3x2. result == left goes row-wise in place, result == right goes
   * column-wise in place, and otherwise a loop that writes into a separate result is chosen.
   */
  public static void multiply(DoubleMatrix result, DoubleMatrix left, DoubleMatrix right)
  {
    
    if((left.getRowCount() != result.getRowCount()) ||
       (right.getColumnCount() != result.getColumnCount()) ||
       (left.getColumnCount() != right.getRowCount()))
    {
      throw new RuntimeException("DoubleMatrixMath : Cannot multiply matrix " + 
                                  left.getSizeDescription() + 
                                 " with " + right.getSizeDescription() + 
                                 " into " + result.getSizeDescription());
    }
    
    int rc = result.getRowCount();
    int cc = result.getColumnCount();
    
    
    // When right is left and result too, its columns would be read from rows already
    // overwritten, so a copy of it is used.
    if((result == left) && (right == left))
    {
      right = right.copy();
    }

    if(result == left)
    {
      multiplyLeftInPlace(result, left, right, 0, result.getRowCount());
    }
    else if(result == right)
    {
      multiplyRightInPlace(result, left, right, 0, result.getColumnCount());
    }
    else
    {
    
      // Column-wise fetches each right column once but one left row per element, so it is chosen
      // when left rows are cheaper to access than right columns.
      boolean colWise =(left.getRowAccessTime() <
                        right.getColumnAccessTime());
  
      // Results with fewer than 10 rows and more than 100 columns, e.g. 5x200, are always done
      // column-wise, whatever the access times.
      if((result.getRowCount() < 10) && (result.getColumnCount() > 100))
      {
        colWise = true;
      }
      
      if(colWise)
      {
        multiplyColumnWise(result, left, right, 0, result.getColumnCount());
      }
      else
      {
        multiplyRowWise(result, left, right, 0, result.getRowCount());  
      }
    }  
  }
  
  
  /**
   * Stores for each row its largest absolute element, or the reciprocal when invert is set; a row
   * {-4, 2} gives 4 or 0.25. An all-zero row gets 0 either way, so in luDecompose its pivot weight
   * is 0 and it never wins the strict comparison there.
   */
  private static void computeRowScales(DoubleMatrix matrix,
                                double[] scales,
                                boolean invert,
                                int from,
                                int to)
  {
    for(int row = 0; row < to; row++)
    {
      double maxValue = 0;
      int columnCount = matrix.getColumnCount();

      for(int c = 0; c < columnCount; c++)
      {
        double e = matrix.getElement(row, c);
        maxValue = Math.max(maxValue, Math.abs(e));
      }
      if(maxValue == 0)
      {
        scales[row] = 0;
      }
      else if(invert)
      {
        scales[row] = 1.0 / maxValue;
      }
      else
      {
         scales[row] = maxValue;
      }
    }
  }  
  

  /**
   * Computes the entries of the column above the diagonal as lu[row][column] minus the sum over k
   * < row of lu[row][k] * lu[k][column]. Rows go in blocks of 32: inside a block the sum runs over
   * the block's own earlier rows, while advancedImpl subtracts each finished block from
   * columnCache for all later rows. On return columnCache holds the finished values that
   * luEliminateBelow reads.
   */
  private static void luDecomposeColumn(DoubleMatrix lu, 
                                 int column,  
                                 double columnCache[])
  {
    // Only rows above the diagonal are handled here, so the row count equals the column index.
    int rowCount = column;
    
    int row = 0;
    int blockStart = 0;
    int blockSize = 32;
    // E.g. column 70: blocks cover rows 0-31 and 32-63, and the tail loop handles rows 64-69;
    // below column 32 there are no blocks and the tail loop does the whole column.
    int blockCount = rowCount / blockSize;

    for(row = 0; row < rowCount; row++)
    {
      // The cache starts from the stored, row-swapped input values of this column and then
      // collects the subtractions from earlier blocks.
      columnCache[row] = lu.getElement(row, column);
    }
    
    double sum = 0;
    
    for(int block = 0; block < blockCount; block++)
    {
      blockStart = block * blockSize;
      
      int blockEnd = blockStart + blockSize; // exclusive
      
      for(row = blockStart; row < blockEnd; row++)
      {
        sum = columnCache[row];
        int blockColumn = blockStart;
        while(blockColumn < row)
        {
          sum -= lu.getElement(row, blockColumn) *
                 lu.getElement(blockColumn, column);
          blockColumn++;
        }  
        lu.setElement(row, column, sum);
        columnCache[row] = lu.getElement(row, column);
      }
      

      // Subtracts this block's contribution, lu[j][k] * cache[k] for k inside the block, from the
      // cached sum of every later row, so later blocks only need their own rows.
      advancedImpl(columnCache, lu, blockEnd, rowCount, 
                   blockStart, blockEnd, column);
                   
    } // for block
    
    // Tail rows past the last full block; their cache already includes the contribution of every
    // full block.
    int blockColumn = blockCount * blockSize;
    
    for(row = blockColumn; row < rowCount; row++)
    {
      sum = columnCache[row];
      int rowColumn = blockColumn;
      while(rowColumn < row)
      {
        sum -= lu.getElement(row, rowColumn) *
               lu.getElement(rowColumn, column); 
        rowColumn++;
      }
      lu.setElement(row, column, sum);
      columnCache[row] = lu.getElement(row, column);
    }
  } // end column

  /**
   * For each j in [row, rowCount), subtracts the sum of lu[j][k] * buf[k] over k in [nStart, nEnd)
   * from buf[j]; buf[k] must already hold finished values for that range.
   */
  private static void advancedImpl(double[] buf, 
                            DoubleMatrix lu,
                            int row, int rowCount,
                            int nStart, int nEnd,
                            int nColumn)
  {
    double sum;
    int k = 0;
    for (int j = row; j < rowCount; j++)
    {
      sum = buf[j];
      k = nStart;
      while(k < nEnd)
      {
       sum -= lu.getElement(j, k) * buf[k];
       k++;
      }
      buf[j]= sum;
    }
  }

  /**
   * Computes the diagonal and below-diagonal entries of the column before pivoting and division:
   * the stored value minus the sum over earlier columns of lu[row][col] times the finished upper
   * values in columnCache. It must run after luDecomposeColumn, which fills that cache.
   */
  private static void luEliminateBelow(DoubleMatrix lu, int column, 
                               double columnCache[])
  {
    int rowCount = lu.getRowCount();

    for(int row = column; row < rowCount; row++)
    {
      double sum = lu.getElement(row, column);

      for(int col = 0; col < column; col++)
      {
        sum -= lu.getElement(row, col) * columnCache[col];
      }

      lu.setElement(row, column, sum);
    }
  }
  
  
  /**
   * Crout LU factorization with scaled partial pivoting, overwriting lu so that U, including its
   * diagonal, sits on and above the diagonal, and L, whose unit diagonal is not stored, sits below
   * it. Returns, for each column, the row swapped into it. Assumes a square matrix; both callers
   * check this.
   */
  private static int[] luDecompose(DoubleMatrix lu)
  {
    int rowCount = lu.getRowCount();
    int[] pivots = new int[rowCount];
    double scales[] = new double[rowCount];
    boolean TRUE = true;
    boolean SCALE_DOWN = true;
    
    if(lu.getRowCount() != scales.length)
    {
      throw new RuntimeException("DoubleMatrixMath : Matrix rows " + 
                                 lu.getRowCount() +
                                 " do not match pivot count " + scales.length);
    }
    
    // set scale to the maximum value of each row
    computeRowScales(lu, scales, SCALE_DOWN, 0, lu.getRowCount());

    double columnCache[] = new double[rowCount];

    for(int column = 0; column < rowCount; column++)
    {      
      luDecomposeColumn(lu, column, columnCache);
      luEliminateBelow(lu, column, columnCache);

      double maxValue = 0; // zero initialization
      double pivot = 0;
      int pivotRow = column;

      for(int row = column; row < rowCount; row++)
      {
        // Candidates are weighed by their magnitude relative to their row's largest original
        // element; the strict comparison keeps the earliest row on ties.
        pivot = scales[row] * Math.abs(lu.getElement(row, column));

        if(pivot > maxValue)
        {
          pivotRow = row;
          maxValue = pivot;
        }
      }

      // Interchange rows if required

      if(pivotRow != column)
      {
        // Whole rows are swapped, including the finished L entries to their left, so L stays
        // consistent with the permuted rows.
        for(int n = 0; n < rowCount; n++)
        {
          pivot = lu.getElement(pivotRow, n);
          lu.setElement(pivotRow, n, lu.getElement(column, n));
          lu.setElement(column, n, pivot);
        }

        // The displaced row's scale moves with it to pivotRow; scales[column] is not read again,
        // because later columns only scan from the next row down.
        scales[pivotRow] = scales[column];
      }

      /*
       * Only the pivot row of each column is recorded; the solver applies
       * the permutation when substituting.
       */
      pivots[column] = pivotRow;

      if(lu.getElement(column, column) == 0)
      {
        /*
         * Force matrices of rank < rowCount to be non-singular by setting a zero
         * diagonal element to a small value other than 0.
         */
        lu.setElement(column, column, 1.0e-20);
      }

      // Scaling to the matrix

      pivot = 1.0 / lu.getElement(column, column);
      // Dividing by the diagonal turns the below-diagonal entries into the L multipliers.
      for(int row = column + 1; row < rowCount; row++)
      {
        lu.setElement(row, column, pivot * lu.getElement(row, column));
      }
    }  

    return(pivots);
  }


    
  
  
  
  /**
   * Solves lu * x = e for each unit vector e and writes x into the matching column of inverse. The
   * recorded interchanges are replayed on the right-hand side, in the order they were recorded,
   * during forward substitution.
   */
  private static void luSolveInverse(DoubleMatrix lu, int pivots[],
                               DoubleMatrix inverse)
  {
    int columnCount = inverse.getColumnCount();
    int rowCount = lu.getRowCount();
    
    double columnVector[] = new double[inverse.getColumnCount()];

    // Find inverse by columns

    for(int column = 0; column < columnCount; column++)
    {
      for(int row = 0; row < rowCount; row++)
      {
        columnVector[row] = 0;
      }
      // The right-hand side for this column is the unit vector with 1 at index column.
      columnVector[column] = 1;

      // Forward substitution for L*Y=PR, with Y in columnVector
      int j = -1;
      for(int row = 0; row < rowCount; row++)
      {
        // Takes the value at the recorded pivot position and moves the current value into its
        // place, which repeats that row interchange on the vector.
        int permutedRow = pivots[row];
        double sum = columnVector[permutedRow];
        columnVector[permutedRow] = columnVector[row];

        // j marks the first row with a nonzero value; entries before it are zero and add nothing,
        // so the inner sum starts at j. With no swaps and column 2, rows 0 and 1 stay zero and j
        // becomes 2.
        if(j >= 0)
        {
          for(int n = j; n < row; n++)
          {
            sum -= lu.getElement(row, n) * columnVector[n];
          }
        }
        else if(sum != 0)
        {
          j = row;
        }
        columnVector[row] = sum;
      }
      // Backward substitution for U*X=Y, with X in columnVector

      for(int row = 0; row < rowCount; row++)
      {
        int backRow = rowCount - 1 - row;
        // Works upward from the last row, subtracting the already solved entries to the right and
        // dividing by U's stored diagonal.
        double sum = columnVector[backRow];
        for(int n = backRow + 1; n < rowCount; n++)
        {
          sum -= lu.getElement(backRow, n) * columnVector[n];
        }
        columnVector[backRow] = sum / lu.getElement(backRow, backRow);
      }

      for(int row = 0; row < rowCount; row++)
      {
        inverse.setElement(row, column, columnVector[row]);
      }
    }  
  }
  
  
  /**
   * Writes the inverse of rm into result. rm is overwritten with its LU factors, so it cannot also
   * serve as the result. A singular rm does not throw, because zero pivots are replaced by 1.0e-20
   * during decomposition.
   */
  public static void invert(DoubleMatrix result, DoubleMatrix rm)
  throws ArithmeticException
  {

    if(result == rm)
    {
      throw(new ArithmeticException(
        "DoubleMatrixMath : Cannot invert with result matrix into the matrix parameter"));
    }

    if(rm.getRowCount() != rm.getColumnCount())
    {
      throw(new ArithmeticException(
        "DoubleMatrixMath : Cannot invert a non-rectangular matrix of size " +
         rm.getSizeDescription()));
    }

    if((result.getRowCount() != rm.getRowCount()) ||
       (result.getColumnCount() != rm.getColumnCount()))
    {
      throw(new ArithmeticException(
        "DoubleMatrixMath : Cannot invert a matrix of size " +
         rm.getSizeDescription() + " into matrix of size " +
         result.getSizeDescription
        ()));
    }

    // Compute LU decomposition
    int[] pivots = luDecompose(rm);

    // Forward and backward substitution
    luSolveInverse(rm, pivots, result);
  }

  
  
  
  
  /**
   * Determinant computed as the product of U's diagonal, with one sign flip per recorded row
   * interchange; L adds a factor of 1 through its unit diagonal. rm is left holding its LU
   * factors. Pivots {1,1,2} for a 3x3 matrix mean one swap, giving -(u00*u11*u22).
   */
  public static double getDeterminant(DoubleMatrix rm)
  throws ArithmeticException
  {

    if(rm.getRowCount() != rm.getColumnCount())
    {
      throw(new ArithmeticException(
        "DoubleMatrixMath : Cannot get determinant of matrix of size " +
         rm.getSizeDescription()));
    }

    int n = rm.getRowCount();
    
    
    // Decomposes the matrix in place
    int pivots[] = luDecompose(rm);
    
    
    double det = 1;
    
    for(int i = 0; i < pivots.length; i++)
    {
      if(pivots[i] != i)
      {
        det = - det;
      }
    }

    // A zero pivot was replaced by 1.0e-20, so a singular matrix yields a tiny product rather than
    // exactly zero.
    for(int i = 0; i < n; i++)
    {
      det *= rm.getElement(i, i);
    }

    return(det);
  }
  
  /**
   * Tests whether the ranges [n0,n1) and [m0,m1) intersect, treating upper bounds as exclusive:
   * (0,5,4,8) gives true, while (0,5,5,8) gives false because the ranges only touch at 5.
   */
  public static boolean overlap(int n0, int n1, int m0, int m1)
  {
    boolean ret = (m0 < n1) && (m1 > n0);
    
    return(ret);
  }
}
