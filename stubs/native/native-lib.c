/* stand-in placeholder */
