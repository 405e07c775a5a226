package at.grid.themis.ontology.util;

import at.grid.themis.ontology.ThemisApplication;

import java.util.StringTokenizer;

public class ProjectEmailFilter implements EmailFilter
{
    @Override
    public boolean accept(Email email)
    {
        // A closed project rejects every email.
        if ( !ThemisApplication.getInstance().getProject().isOpen() ) return false;
        
        // REFERENCE: get the uuid of the current open project
        String referenceProjectUUID = ThemisApplication.getInstance().getProject().getProjectElement().getUUIDasString();

        if (referenceProjectUUID == null) return false;


        // TEST 1: was there a <projectuuid> header added (smtp)
        String projectUUID = email.getHeader("projectuuid");

        // A missing header gives null, which equals() on the reference side simply rejects.
        if (referenceProjectUUID.equals(projectUUID)) return true;



        // TEST 2: check inReplyTo - all emails which are used as reply of an already stored email are also stored
        String inReply = email.getHeader("In-Reply-To");
        
        if (ThemisApplication.getInstance().getProject().hasEmail(inReply)) {
            return true;
        }



        // TEST 3: check subject for the hashtag definition #project=......
        String subject = email.subject;
        // Tokens split on whitespace, so the tag must stand apart and the UUID must follow
        // "#project=" without spaces, e.g. "Re: report #project=<uuid>".
        StringTokenizer tok = new StringTokenizer(subject);
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            if (token.startsWith("#project=")) {
                projectUUID = token.substring("#project=".length());
                if (referenceProjectUUID.equals(projectUUID)) return true;
            }
        }


        return false;
    }

}
