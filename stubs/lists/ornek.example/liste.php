superbahis.com
~jackpot
/^slot[0-9]+\./
