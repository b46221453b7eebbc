package com.draririo.moca.random;

/**
 * Description : Executant vérifiant qu'une graine atteind une période
 */
public class PeriodFinder implements Runnable
{
    /** 
     * Informe sur la recherche de la période
     */
    public interface Follower
    {
        /** 
         * Indique si la recherche doit être stoppée
         */
        public boolean stop(long period);
        /** 
         * Recherche éffectué
         */
        public void finish(long period);
    }

    /** Générateur à tester */
    Generator _generator;
    /** Graine initial */
    long _initSeed;
    /** Affichage de l'avancement tous les... */
    long _traceEach;
    /** Suiveur d'avancement */
    Follower _follower;


    /** 
     * Constructeur
     */
    public PeriodFinder(Generator generator, Follower follower)
    {
        _generator = generator;
        _follower = follower;
        _initSeed = 1;
        // _traceEach must stay non-zero: run() takes the period modulo this value, and a zero
        // would throw ArithmeticException.
        _traceEach = 1000000;
    }
    /** 
     * Définie la graine à l'initialisation
     */
    public PeriodFinder setInitSeed(long seed)
    { 
        _initSeed = seed; 
        return this; 
    }
    /**
     * Définie l'intervalle entre deux affichages de la trace
     */
    public PeriodFinder setTraceEach(long idx)
    { 
        _traceEach = idx; 
        return this; 
    }
    /** 
     * Définie le suiveur d'avencement
     */
    public PeriodFinder setFollower(Follower follower)
    { 
        _follower = follower; 
        return this; 
    }
    /** 
     * Exécution
     */
    @Override
    public void run()
    {
        long seed = _initSeed;
        long period = 0;

        try
        {
            // A do-while steps the initial seed at least once; the loop ends when the sequence
            // returns to _initSeed. If it never does, only the follower's stop() ends the search.
            do 
            { 
                // Teste la période
                if(++period % _traceEach == 0 && _follower.stop(period))
                    return;
                // Passe à la graine suivante
                seed = _generator.nextSeed(seed,1);
            }
            while(seed != _initSeed);
        }
        finally
        {
            // finish() runs whether the cycle closed, stop() returned true or the generator threw;
            // period then holds the steps counted so far.
            _follower.finish(period);
        }
    }
}
