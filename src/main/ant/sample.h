/*
 Sample header for ExtractHeaderComment, written in ISO-8859-15: one part a language.
 @fr <header name="sample"><summary>Création et pas à pas d'un réseau.</summary></header>
 @en <header name="sample"><summary>Creating and stepping a net.</summary></header>
*/
#ifndef SAMPLE_H
#define SAMPLE_H

/* Plain comment, with no language part. */
int stepNet(int nbrStep);

#endif
