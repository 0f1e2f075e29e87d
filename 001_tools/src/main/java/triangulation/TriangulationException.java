package triangulation;

    //exception raised by any step of triangulation
    /*****************************   Class TriangulationException   *********************************/
    public class TriangulationException extends Exception
    {
        private String message = "";
    public TriangulationException(String excepMessage) 
    {
        super(excepMessage);
        message = excepMessage;
    }
    public String GetMessage()
    {
        return message;
    }
    }
