/*
 * Builds a square grid of vertices over 0..1 in x and y, with matching texture coordinates, flat
 * position and tex-coord float arrays, and a short index list that walks the grid row by row in
 * triangle-strip order. vertices is the live grid that gets deformed, while baseVertices and
 * restoreVertices hold copies of the initial layout. transformVertices gives each callback an
 * untouched restore vertex and the live vertex to write into, then refreshes positions.
 * resetToOriginal, setVertices and visitBaseVertices change vertices without refreshing positions,
 * so positions keeps its old values until transformVertices next runs.
 */
package com.selverel.libs.gpuimagemakeup.util;

import com.selverel.libs.bitmap.Preconditions;

public class WarpMesh
{
    /**
     * Inner, not static, so instances can only be created through a WarpMesh.
     */
    public class TexCoord
    {
        public float u, v;
    }

    public class Vertex3
    {
        public float x, y, z;

        public Vertex3( Vertex3 original )
        {
            this.x = original.x;
            this.y = original.y;
            this.z = original.z;
        }

        public Vertex3() {}
    }

    /**
     * Set by buildGrid: columns and rows count cells, while rowStride and vertexRows count
     * vertices, so vertex (x, y) sits at index y * rowStride + x.
     */
    private int vertexRows;
    private int rowStride;
    private int columns;
    private int rows;
    private float cellSize;

    public Vertex3[] vertices;
    private Vertex3[] scratchVertices;
    private Vertex3[] baseVertices;
    private Vertex3[] restoreVertices;
    private Vertex3[] spareVertices;
    /**
     * positions holds x, y, z per vertex and texCoordArray holds u, v per vertex, both in vertex
     * index order.
     */
    public float[] positions;
    public TexCoord[] texCoords;
    public float[] texCoordArray;

    public short[] indices;

    public int vertexCount;
    public int indexCount;

    /**
     * buildGrid must run first, because buildIndices reads rows, columns and rowStride.
     */
    public WarpMesh(float cellSize)
    {
        this.cellSize = cellSize;
        buildGrid();
        buildIndices();
    }

    /**
     * Creates new Vertex3 objects, so dest never shares objects with src.
     */
    private void copyVertexArray(Vertex3[] src, Vertex3[] dest)
    {
        for  (int i = 0; i < vertexCount; i++)
         {
             dest[i] = new Vertex3(src[i]);
         }
    }

    private void buildGrid()
    {
        // The cell count truncates. cellSize 0.25 gives 4 columns, rowStride 5 and 25 vertices.
        // cellSize 0.3 gives 3 cells of width 1/3, so spacing follows the count rather than
        // cellSize.
        columns = (int) (1.0 / cellSize);
        rows = (int) (1.0 / cellSize);
        rowStride = columns + 1;
        vertexRows = rows + 1;

        vertexCount = rowStride * vertexRows;

        vertices = new Vertex3[vertexCount];
        baseVertices = new Vertex3[vertexCount];
        restoreVertices =  new Vertex3[vertexCount];
        spareVertices = new Vertex3[vertexCount];
        positions = new float[vertexCount * 3];

        for (int i = 0; i < vertexCount; i++)
        {
            vertices[i] = new Vertex3();
        }

        float deltaX = 1f / columns;
        float deltaY = 1f / rows;

        for (int y = 0; y <= rows; y++)
        {
            for (int x = 0; x <= columns; x++)
            {
                Vertex3 vertex = vertices[(y * rowStride) + x];
                vertex.x = x * deltaX;
                vertex.y = y * deltaY;
                vertex.z = 0;
            }
        }

        copyVertexArray(vertices, baseVertices);
        copyVertexArray(vertices, restoreVertices);

        float texDeltaX = 1f / columns;
        float texDeltaY = 1f / rows;

        texCoords = new TexCoord[vertexCount];
        texCoordArray = new float[vertexCount * 2];

        for (int i = 0; i < vertexCount; i++)
        {
            texCoords[i] = new TexCoord();
        }

        for (int y = 0; y <= rows; y++)
        {
            for (int x = 0; x <= columns; x++)
            {
                TexCoord tCoord = texCoords[(y * rowStride) + x];
                tCoord.u = x * texDeltaX;
                tCoord.v = y * texDeltaY;
            }
        }

        fillTexCoordArray();
        fillPositionArray();
    }

    private void fillTexCoordArray()
    {
        for (int i = 0; i < texCoords.length; i++)
        {
            texCoordArray[i * 2 + 0] = texCoords[i].u;
            texCoordArray[i * 2 + 1] = texCoords[i].v;
        }
    }

    private void fillPositionArray()
    {
        for (int i = 0; i < vertices.length; i++)
        {
            positions[i * 3 + 0] = vertices[i].x;
            positions[i * 3 + 1] = vertices[i].y;
            positions[i * 3 + 2] = vertices[i].z;
        }
    }

    /**
     * For each cell row it emits top and bottom vertex pairs from left to right. Between rows it
     * repeats that row's last bottom vertex and then adds the next row's first vertex, so the
     * joins form zero-area triangles. With 4 rows and 4 columns this gives 5*2*4 = 40 pair indices
     * plus 2 + 2*2 = 6 join indices, 46 in total. Indices are stored as short, so they are kept
     * exactly only up to 32767.
     */
    private void buildIndices()
    {
        indexCount = (columns + 1) * 2 * rows + (rows > 1 ? 2 : 0);

        if  (rows > 2)
            indexCount += (rows - 2) * 2;

        int k = 0;
        indices = new short[indexCount];

        Preconditions.checkArgument(indexCount <= Math.pow(2, 32), "Gluint too small to hold our indices");

        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x <=columns; x++)
            {
                indices[k++] =  (short) (x + rowStride * y);
                indices[k++] =  (short) (x + rowStride * (y + 1));
            }

            if  (y != rows - 1)
            {
                indices[k++] =  (short) (columns + rowStride * (y + 1));
                indices[k++] =  (short) (rowStride * (y + 1));
            }
        }

        Preconditions.checkArgument(k == indexCount, "Number mismatch");
    }

    public void reset()
    {
    }

    public void resetToOriginal()
    {
        copyVertexArray(restoreVertices, baseVertices);
        copyVertexArray(restoreVertices, vertices);
    }

    public void setVertices(Vertex3[] data)
    {
        Preconditions.checkArgument(vertexCount == data.length, "Data size mismatch");
        copyVertexArray(data, vertices);
    }

    /**
     * The new array holds the same Vertex3 objects as vertices, so changes made through it reach
     * the live mesh.
     */
    public Vertex3[] duplicate()
    {
        Vertex3[] dup = new Vertex3[vertexCount];
        System.arraycopy(vertices, 0, dup, 0, vertexCount);
        return dup;
    }


    public interface VertexCallback
    {
        public void apply( Vertex3 original, Vertex3 output, int index );
    }

    /**
     * The callback gets a fresh copy of the restore vertex, so it cannot alter the initial layout,
     * and it writes its result into the live vertex at the same index.
     */
    public void transformVertices( VertexCallback cb )
    {
        Vertex3[] g = vertices;

        for (int i = 0; i < vertexCount; i++)
        {
            Vertex3 output = g[ i ];
            Vertex3 original = new Vertex3( restoreVertices[ i ] );
            
            // Call it
            cb.apply( original, output, i);
        }

        fillPositionArray();
    }

    /**
     * Unlike transformVertices, original is the stored base vertex itself, and positions is not
     * refreshed afterwards.
     */
    public void visitBaseVertices( VertexCallback cb )
    {
        Vertex3[] g = vertices;
        for  (int i = 0; i < vertexCount; i++)
        {
            Vertex3 output = g[i];
            Vertex3 original = baseVertices[i];

            // Call it
            cb.apply(original, output, i);
        }
    }
}
