package welvatro.tools;

import gothic.jade.desktop.GothicApplication;
import gothic.main.GothicException;
import gothic.support.Lull;

public class ClarityLull {

    public static boolean compile(String lullFunctionText) {

        try {
            Integer st = (Integer) Lull.callLull("main_run_text",new Object[]{lullFunctionText}, 2);

            // Any status but GOTH__NORMAL counts as failure. Errors print the source, are
            // reported through handleError, and return false instead of throwing.
            if (st.intValue() != Lull.GOTH__NORMAL) {
                throw new GothicException("An error occured with status code: " + st);
            }

        } catch (GothicException x) {
			System.out.println(lullFunctionText);
            GothicApplication.handleError("Error compiling Lull code.",x);
            return false;
        }

		return true;
    }



}
