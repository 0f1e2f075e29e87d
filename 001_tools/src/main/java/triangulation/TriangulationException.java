package triangulation;

    //exception raised by any step of triangulation
    /*****************************   Class TriangulationException   *********************************/
    public class TriangulationException extends Exception
    {
        private String message = "";
    public TriangulationException(String excepMessage) 
    {
        // The text is kept only in this field, so the inherited getMessage() returns null and
        // GetMessage must be used.
        message = excepMessage;
    }
    public String GetMessage()
    {
        return message;
    }
    }
