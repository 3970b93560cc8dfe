package com.milator.cdaily.support;

import com.MilaTor.string.StringUtil;
import com.MilaTor.util.spam.AbstractSpamCheckProvider;
import com.MilaTor.util.spam.SpamException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class checks various spam checkers for n hits, and if does then the
 * communication is rejected.
 */
public class SpamSafetyChecker {

    private List<AbstractSpamCheckProvider> providers = new ArrayList<AbstractSpamCheckProvider>();
    private double dCutoff = 1.0;
    /**True to enforce the acceptable address checks*/
    private boolean enforceAcceptable = true;
    /**Patterns of unacceptable addresses*/
    private Pattern[] badPatterns = new Pattern[]{};
    /**
     * Exception thrown when email address should not be accepted
     */
    public static class UnacceptableEmailAddressException extends Exception {

        public UnacceptableEmailAddressException(String badGuy){
            super("Unacceptable Email Address: "+ badGuy);
        }
    }
    /**
     * Constructor.
     */
    public SpamSafetyChecker() {
    }

    /**
     * Adds a spam check provider.
     * 
     * @param oProvider is the spam check provider.
     */
    public void addProvider(AbstractSpamCheckProvider oProvider) {
        providers.add(oProvider);
    }

    /**
     * Sets the cutoff check for the management
     * @param dCutoffIn 
     */
    public void setCutoff(double dCutoffIn) {
        this.dCutoff = dCutoffIn;
    }

    /**
     * Checks the object for Spaminess. Note the exception is acumulated in
     * place.
     *
     * @param oContent content to check
     * @param hooks is exception holder supplied/passed in to keep track of
     * reasons to detect spam. Default constructed if null.
     * @return spaminess 0 means good.
     * @throws SpamException of score
     */
    public double checkSpaminess(Object oContent, SpamException hooks) throws SpamException {
        if (hooks == null) {
            hooks = new SpamException();
        }

        double dSpaminess = 0.0;

        for (AbstractSpamCheckProvider oPro : providers) {
            SpamException proHooks = oPro.checkSpam(oContent, new String[0]);

            if (proHooks != null) {
                //Each pro (hook) will have it as got and the hook will have the
                //accumulated collection of phrases from all.
                for (String hook : (List<String>) (List) proHooks.getMatchedPhrases()) {
                    //now we accumulate with the spamminess.
                    hooks.addMatchedPhrase(hook);
                    //The definition of spamminess is a bit fuzzy, but simple
                    //any hit is a spamminess of score 1.
                    dSpaminess += 1;
                }//loop all the hooks from one pro to accumulate them for throw.
            }//if spam of any degree.

        }//loop checkers.

        //we now throw the error, because we done.
        if (dSpaminess >= dCutoff) {
            throw hooks;
        }

        return dSpaminess;
    }//spam check.

    /**
     * Clear the providers
     */
    public void clearProviders() {
        providers.clear();
    }
    
    /**
     * Enables the use of acceptable email addresses.
     * @param enforce true to enforce acceptable email address
     */
    public void setEnforceAcceptableAddresses(boolean enforce){
        enforceAcceptable = enforce;
    }
    /**
     * Checks the address against the unacceptable and throws an error if not 
     * accepted.
     * @param address eventually test
     * @return true if no check will happen or address passed check.
     * @throws UnacceptableEmailAddressException when unacceptable
     */
    public boolean checkEmailAddressAcceptable(String address) throws UnacceptableEmailAddressException{
        if (!enforceAcceptable || StringUtil.isEmpty(address)){
            return true; //all good - null is acceptable here
        }
        
        Matcher dirty;
        for (Pattern bad : badPatterns){
            dirty = bad.matcher(address);
            if (dirty.find()){
                throw new UnacceptableEmailAddressException(dirty.group());
            }
        }
        
        return true;
    }
}
