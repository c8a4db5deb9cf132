grammar Grammar;

// input as GrammarUtil.translateInput leaves it, e.g. Lehrgang('A') and (Tauglichkeit('G26') or Abzeichen('B'))
start : expression EOF ;

// "and" binds tighter than "or"
expression
    : '(' expression ')'
    | expression 'and' expression
    | expression 'or' expression
    | function
    ;

function : ID '(' paramList ')' ;

paramList : param (',' param)* ;

param : STRING ;

ID : [\p{L}_] [\p{L}\p{N}_]* ;
STRING : '\'' ~'\''* '\'' ;
WS : [ \t\r\n]+ -> skip ;
